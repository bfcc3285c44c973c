/*
 * Checks and formats 64-hex-digit fingerprints. The list, display and byte helpers all build on
 * normalized.
 */
package com.obvato.phone.core

object CertificateFingerprint {
    const val LENGTH: Int = 64

    fun normalized(text: String): String? {
        val compact = text.lowercase()
            .filterNot { it.isWhitespace() || it == ':' }
        // Example: "AB:cd ..." becomes lowercase compact text if 64 hex digits remain; 63 digits
        // or a 'g' gives null.
        return if (compact.length == LENGTH && compact.all { it in '0'..'9' || it in 'a'..'f' }) compact else null
    }

    fun normalizedList(text: String): List<String> {
        val result = mutableListOf<String>()
        for (part in text.split(',', ';', '\n', '\r')) {
            // Invalid parts are kept as trimmed text, not dropped; duplicates after normalization
            // are skipped.
            val item = part.trim().let { normalized(it) ?: it }
            if (item.isNotEmpty() && item !in result) result.add(item)
        }
        return result
    }

    fun display(digest: String): String {
        return if (digest.length == LENGTH) {
            digest.chunked(2).joinToString(":") { it.uppercase() }
        } else {
            digest
        }
    }

    fun bytes(digest: String): ByteArray? {
        val value = normalized(digest) ?: return null
        return ByteArray(value.length / 2) { offset ->
            value.substring(offset * 2, offset * 2 + 2).toInt(16).toByte()
        }
    }
}
