package com.obvato.phone.forti

import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.tr

/** Ошибки нашего рантайма */
class InternalTunnelException(
    message: String,
    val code: Int = 12,
    val retriable: Boolean = false,
) : Exception(message) {

    companion object {
        /**
         * These prefixes drive isFatal and certificateFingerprint; display strips one leading
         * prefix, e.g. "[auth] text" becomes "text".
         */
        fun auth(text: String) = "[auth] $text"
        fun otp(text: String) = "[otp] $text"

        /**
         * Убираем машиночитаемую приставку и отдаём только то, что прочтёт человек.
         */
        fun display(text: String): String =
            text.replace(Regex("""^\[(auth|otp|cert:[^\]]*)\]\s*"""), "")

        /**
         * Если сообщение несёт отпечаток непринятого сертификата, возвращаем его.
         */
        fun certificateFingerprint(text: String): String? {
            // The fingerprint runs up to the first ']'; a malformed one yields null.
            if (!text.startsWith("[cert:")) return null
            val hex = text.removePrefix("[cert:").substringBefore(']')
            // Отдаём только корректный отпечаток.
            return hex.takeIf { CertificateFingerprint.normalized(it) != null }
        }

        fun certificate(fingerprint: String) =
            "[cert:$fingerprint] ${tr("Сертификат шлюза не доверенный")}"

        /**
         * Messages with any of the three prefixes count as fatal.
         */
        fun isFatal(text: String): Boolean =
            text.startsWith("[auth]") || text.startsWith("[cert:") || text.startsWith("[otp]")
    }
}
