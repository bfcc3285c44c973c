/*
 * Generates a PKCE code verifier from 32 random bytes and derives its challenge as the
 * Base64Url-encoded SHA-256 digest of the verifier's UTF-8 bytes.
 */
package com.obvato.phone.core

import java.security.MessageDigest
import java.security.SecureRandom

/** PKCE helpers (RFC 7636). */
object Pkce {
    fun makeVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64Url.encode(bytes)
    }

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        return Base64Url.encode(digest)
    }
}
