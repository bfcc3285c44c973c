/*
 * Converts bytes to and from URL-safe Base64 without padding; decode returns null instead of
 * throwing on bad input.
 */
package com.obvato.phone.core

import java.util.Base64

object Base64Url {
    // Без padding.
    fun encode(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    fun decode(text: String): ByteArray? {
        // Empty text, or any character outside A-Z, a-z, 0-9, '-' and '_' (including '=' padding),
        // returns null before the decoder runs.
        if (text.isEmpty() || text.any {
                !(it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_')
            }
        ) return null
        // runCatching ловит любое исключение декодера.
        return runCatching { Base64.getUrlDecoder().decode(text) }.getOrNull()
    }
}
