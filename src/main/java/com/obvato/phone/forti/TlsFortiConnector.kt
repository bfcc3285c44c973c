/*
 * Opens a TLS socket to a gateway on the IO dispatcher and checks the server certificate against a
 * FortiTlsTrust policy: one SHA-256 pin of the leaf, any of several pins, or the platform trust
 * store plus a hostname check. A custom trust manager writes the leaf fingerprint into a shared
 * AtomicReference before it decides, so a later handshake failure can be reported as
 * CertificateRejected carrying that fingerprint. The socket goes to protect before it connects,
 * may be addressed through resolve, is limited to TLS 1.2 and 1.3, and is wrapped in
 * SocketFortiStream on success. IO and connector failures close the socket and become
 * FortiConnectException.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Открывает TLS-соединение со шлюзом по заданной политике доверия.
 */
class TlsFortiConnector(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    private val protect: ((Socket) -> Unit)? = null,
    private val resolve: ((String) -> InetAddress?)? = null,
) : FortiConnector {

    /**
     * Returns a stream only after the handshake and, for System trust, the hostname check have
     * both passed.
     */
    override suspend fun connect(host: String, port: Int, trust: FortiTlsTrust): FortiByteStream =
        withContext(Dispatchers.IO) {
            // Каждый сертификат сервера отдаём политике доверия. Системный менеджер держим рядом:
            // он проверяет цепочку, когда политика — системное доверие.
            val observedFingerprint = AtomicReference("")
            val systemTmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
            // first() throws NoSuchElementException if the factory offers no X509TrustManager;
            // this happens outside the try below.
            val system = systemTmf.trustManagers.filterIsInstance<X509TrustManager>().first()

            fun verify(chain: Array<X509Certificate>, systemCheck: () -> Unit) {
                val leaf = chain.firstOrNull() ?: throw CertificateException("пустая цепочка")
                // Only the leaf's DER encoding is hashed, so intermediates and the root play no
                // part in pinning.
                val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                // Each byte becomes two lowercase hex digits, for example 0x0A gives "0a", so 32
                // bytes give 64 characters; the value is stored even when the check below rejects
                // the certificate.
                observedFingerprint.set(digest.joinToString("") { "%02x".format(it) })
                when (trust) {
                    // Доверяем только по отпечатку SHA-256 первого сертификата цепочки.
                    is FortiTlsTrust.PinnedSha256 -> {
                        // contentEquals compares raw bytes, so a match needs trust.digest as the
                        // 32-byte hash, not hex text.
                        if (!digest.contentEquals(trust.digest)) {
                            throw CertificateException("отпечаток не совпал")
                        }
                    }
                    // Годится любой из заданных отпечатков.
                    is FortiTlsTrust.PinnedAnyOf -> {
                        // If the digests list is empty, none() is true and every certificate is
                        // rejected.
                        if (trust.digests.none { digest.contentEquals(it) }) {
                            throw CertificateException("отпечаток не совпал")
                        }
                    }
                    FortiTlsTrust.System -> systemCheck()
                }
            }

            val trustManager = object : X509ExtendedTrustManager() {
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
                    verify(chain) { system.checkServerTrusted(chain, authType) }
                // Passing the socket or engine lets the system manager use the connection's
                // handshake parameters; without one, the plain check is used.
                override fun checkServerTrusted(
                    chain: Array<X509Certificate>, authType: String, socket: Socket?,
                ) = verify(chain) {
                    val extended = system as? X509ExtendedTrustManager
                    if (extended != null && socket != null) {
                        extended.checkServerTrusted(chain, authType, socket)
                    } else {
                        system.checkServerTrusted(chain, authType)
                    }
                }
                override fun checkServerTrusted(
                    chain: Array<X509Certificate>, authType: String, engine: SSLEngine?,
                ) = verify(chain) {
                    val extended = system as? X509ExtendedTrustManager
                    if (extended != null && engine != null) {
                        extended.checkServerTrusted(chain, authType, engine)
                    } else {
                        system.checkServerTrusted(chain, authType)
                    }
                }
                // Client-chain checks go unchanged to the system manager; pin policies apply only
                // to server chains.
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                    system.checkClientTrusted(chain, authType)
                override fun checkClientTrusted(
                    chain: Array<X509Certificate>, authType: String, socket: Socket?,
                ) = system.checkClientTrusted(chain, authType)
                override fun checkClientTrusted(
                    chain: Array<X509Certificate>, authType: String, engine: SSLEngine?,
                ) = system.checkClientTrusted(chain, authType)
                override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
            }

            // Only trust is customised; null key managers mean no client certificate is offered.
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), null)
            }

            // The socket is created unconnected so that protect can run before any traffic.
            val socket = sslContext.socketFactory.createSocket() as SSLSocket
            try {
                socket.tcpNoDelay = true
                socket.keepAlive = true
                protect?.invoke(socket)
                // A resolved address is paired with the original host name, so no further lookup
                // is done; otherwise InetSocketAddress resolves the name itself, and that can
                // throw UnknownHostException.
                socket.connect(resolve?.invoke(host)?.let { InetSocketAddress(InetAddress.getByAddress(host, it.address), port) } ?: InetSocketAddress(host, port), connectTimeoutMs)
                // The connect timeout also bounds the handshake, so a silent server ends in
                // SocketTimeoutException and then TimedOut.
                socket.soTimeout = connectTimeoutMs
                socket.sslParameters = socket.sslParameters.also { p ->
                    // Из поддерживаемых протоколов оставляем только TLS 1.3 и 1.2.
                    p.protocols = socket.supportedProtocols.filter {
                        it == "TLSv1.3" || it == "TLSv1.2"
                    }.toTypedArray()
                    // Не шлём имя, если адрес числовой.
                    if (!host.isIpAddress()) {
                        // SNI is sent only for names; see isIpAddress for what counts as numeric.
                        p.serverNames = listOf(SNIHostName(host))
                    }
                }
                socket.startHandshake()

                // Имя хоста сверяем только при системном доверии; при отпечатке его заменяет
                // совпадение хэша.
                if (trust == FortiTlsTrust.System &&
                    !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.session)) {
                    // A hostname mismatch is reported like a bad certificate, with the fingerprint
                    // already recorded during the handshake.
                    throw FortiConnectException.CertificateRejected(observedFingerprint.get())
                }

                // After the handshake, reads use the longer tunnel timeout.
                socket.soTimeout = readTimeoutMs
                SocketFortiStream(socket, readTimeoutMs)
            } catch (e: FortiConnectException) {
                // Connector exceptions keep their type; only the socket is closed.
                runCatching { socket.close() }
                throw e
            } catch (e: IOException) {
                runCatching { socket.close() }
                val fp = observedFingerprint.get()
                // A recorded fingerprint means the trust manager saw a certificate, so an
                // SSLException after that counts as a rejection; an SSLException before any
                // certificate falls through to ConnectionFailed.
                if (fp.isNotEmpty() && e is SSLException) {
                    throw FortiConnectException.CertificateRejected(fp)
                }
                if (e is SocketTimeoutException) {
                    // Integer division: 15000 ms shows as 15, and 1500 ms would show as 1.
                    throw FortiConnectException.TimedOut(tr("шлюз не ответил за %s с", connectTimeoutMs / 1000))
                }
                if (e is UnknownHostException) {
                    throw FortiConnectException.ConnectionFailed(tr("не удалось найти адрес по имени"))
                }
                // With no message, the class name is used, for example "EOFException".
                throw FortiConnectException.ConnectionFailed(e.message ?: e.javaClass.simpleName)
            }
        }

    private fun String.isIpAddress(): Boolean =
        all { it.isDigit() || it == '.' || it == ':' } || contains(':')
}
