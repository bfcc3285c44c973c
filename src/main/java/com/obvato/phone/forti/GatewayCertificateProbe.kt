package com.obvato.phone.forti

import com.obvato.phone.core.tr
import java.util.concurrent.CancellationException

/**
 * Проверка, доходит ли до шлюза TLS и что он показывает.
 *
 * Сам открываем соединение и просто смотрим результат рукопожатия.
 */
object GatewayCertificateProbe {
    /** * Подключается к шлюзу и возвращает итог проверки сертификата. * @param host адрес шлюза (хост) * @param port порт шлюза */
    suspend fun run(host: String, port: Int, connector: FortiConnector = TlsFortiConnector(8000)): CertificateCheck =
        try {
            // The connection is opened only to finish the handshake under system trust and is
            // closed at once.
            connector.connect(host.trim(), port, FortiTlsTrust.System).close()
            CertificateCheck.Trusted
        } catch (e: FortiConnectException.CertificateRejected) {
            // The fingerprint goes back so the caller can decide whether to accept the
            // certificate.
            CertificateCheck.Unknown(e.sha256Hex)
        } catch (e: FortiConnectException.ConnectionFailed) {
            CertificateCheck.Failed(tr("Шлюз недоступен: %s", e.reason))
        } catch (e: FortiConnectException.TimedOut) {
            CertificateCheck.Failed(tr("Шлюз недоступен: %s", e.reason))
        } catch (err: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled coroutine stops
            // instead of reporting a failure.
            throw err
        } catch (e: Exception) {
            CertificateCheck.Failed(e.message ?: e.javaClass.simpleName)
        }
}
