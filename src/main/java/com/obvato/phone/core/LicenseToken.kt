/*
 * Parses and verifies a two-part license token. Both parts are Base64Url-decoded, and the payload
 * is read as UTF-8 JSON. Its format version is checked before the claims are decoded, and the
 * signature is then checked against the key the keyring returns for the claims' kid. Every
 * rejection is thrown as a LicenseTokenException carrying a LicenseTokenError, so a caller gets
 * either a verified token or one typed error.
 */
package com.obvato.phone.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Лицензионный токен из двух частей: полезная нагрузка и её подпись Ed25519.
 */
class LicenseToken(
    val claims: LicenseClaims,
    /**
     * Токен целиком, без пробелов по краям.
     */
    val text: String,
) {
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }

        @Throws(LicenseTokenException::class)
        fun parse(text: String, keyring: LicenseKeyring): LicenseToken {
            val trimmed = text.trim()
            val parts = trimmed.split(*charArrayOf())
            // Anything other than exactly two parts, empty input included, is Malformed before any
            // decoding happens.
            if (parts.size != 2) throw LicenseTokenException(LicenseTokenError.Malformed)

            val payload = Base64Url.decode(parts[0])
            val signature = Base64Url.decode(parts[1])
            if (payload == null || signature == null) {
                throw LicenseTokenException(LicenseTokenError.Malformed)
            }

            // Версия формата читается из самой нагрузки до разбора остальных полей.
            val document = String(payload, Charsets.UTF_8)
            // A missing version field gives null, and a non-object or non-numeric value throws
            // inside runCatching; both cases end as Malformed.
            val version = runCatching {
                (json.parseToJsonElement(document) as JsonObject)[""]?.let {
                    Integer.parseInt((it as JsonPrimitive).content)
                }
            }.getOrNull() ?: throw LicenseTokenException(LicenseTokenError.Malformed)
            if (version != 1) throw LicenseTokenException(
                LicenseTokenError.UnsupportedVersion(version)
            )

            val claims = runCatching { json.decodeFromString(LicenseClaims.serializer(), document) }
                .getOrNull() ?: throw LicenseTokenException(LicenseTokenError.Malformed)

            val key = keyring.key(claims.kid)
                ?: throw LicenseTokenException(LicenseTokenError.UnknownKey(claims.kid))

            // The signature is checked over the first part's encoded text as it appears in the
            // token, not over the decoded payload bytes.
            if (!Ed25519.verify(key, parts[0].toByteArray(), signature)) {
                throw LicenseTokenException(LicenseTokenError.BadSignature)
            }
            // The stored text is the trimmed input, so surrounding whitespace never reaches the
            // returned token.
            return LicenseToken(claims, trimmed)
        }
    }
}
