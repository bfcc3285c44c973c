package com.obvato.phone.core

import java.security.MessageDigest

/**
 * The hardware binding input: SHA-256 over the salted, trimmed, uppercased
 * install id.
 */
object HardwareId {
    /** The hashing salt, prefixed to the normalized install id. */
    const val SALT = "contour-hw-v1-android"

    /**
     * The salted hash (lowercase hex, 64 chars) of [installId]; null for a
     * blank install id.
     */
    fun hash(installId: String): String? {
        // Trimming and uppercasing first make ids differing only in case or surrounding spaces
        // hash identically.
        val normalized = installId.trim().uppercase()
        // A blank id yields null rather than a hash of the salt alone.
        if (normalized.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$SALT:$normalized".toByteArray(Charsets.UTF_8))
        // Two hex digits per byte, zero-padded, giving 64 chars.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
