package com.obvato.phone.core

import java.util.Base64

/**
 * Ключи для разбора лицензионных токенов, по `kid`.
 */
class LicenseKeyring(private val keys: Map<String, ByteArray>) {
    fun isEmpty(): Boolean = keys.isEmpty()

    fun key(kid: String): ByteArray? = keys[kid]

    companion object {
        /** Ключи, зашитые в эту сборку. */
        val production: LicenseKeyring = ofBase64(
            mapOf(
                "k1" to "izfcADd30hdrirOfas2KPjJnhad/io/6NZOekuqgvGc=",
            ),
        )

        /** Собрать набор из base64-строк. Битые ключи и ключи не из 32 байт тихо выкидываются. */
        fun ofBase64(keys: Map<String, String>): LicenseKeyring {
            // A kid whose key is dropped is absent from the map, so key(kid) returns null for it.
            val decoded = keys.mapNotNull { (kid, base64) ->
                val key = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
                // Only 32-byte keys are kept; other lengths are dropped without error.
                if (key != null && key.size == 32) kid to key else null
            }.toMap()
            return LicenseKeyring(decoded)
        }
    }
}
