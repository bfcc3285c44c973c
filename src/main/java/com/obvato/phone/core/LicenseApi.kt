package com.obvato.phone.core

import kotlinx.serialization.Serializable
import java.security.MessageDigest

/**
 * Request and reply bodies of the licence API, plus the request signing input.
 */
object LicenseApi {

    const val VERSION = "v1"

    /**
     * The bytes a request signature covers: upper-cased method, path, time and the
     * lower-hex SHA-256 of the body, joined by newlines.
     */
    fun signingString(method: String, path: String, time: Long, body: ByteArray): ByteArray {
        // Formatter treats a negative Byte as unsigned, so each byte always gives exactly two hex
        // digits. An empty body still signs the fixed SHA-256 of no input.
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body)
            .joinToString("") { "%02x".format(it) }
        // The field order and newline separators must match byte for byte whatever checks the
        // signature. uppercase() ignores the device locale.
        return "${method.uppercase()}\n$path\n$time\n$bodyHash".toByteArray(Charsets.UTF_8)
    }

    object Header {
        const val DEVICE = "X-Contour-Device"
        const val SIGNATURE = "X-Contour-Signature"
        const val TIME = "X-Contour-Time"
        const val LANGUAGE = "X-Contour-Language"
    }

    @Serializable
    data class Register(
        val hw: String,
        val publicKey: String,
        val platform: String = "android",
        val model: String,
        val appVersion: String,
    )

    @Serializable
    data class Exchange(val code: String, val verifier: String)

    @Serializable
    data class Refresh(val hw: String, val appVersion: String)

    /**
     * Defaults let a reply without token, account or revoked still decode.
     */
    @Serializable
    data class TokenReply(
        val device: String,
        val token: String? = null,
        val account: String? = null,
        val revoked: List<String> = emptyList(),
    )

    @Serializable
    data class Failure(val error: String, val message: String)
}
