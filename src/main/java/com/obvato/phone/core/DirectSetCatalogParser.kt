package com.obvato.phone.core

import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Resolves a direct-rule catalog *response body* into a [CachedCatalog], or throws
 * [DirectSetCatalogException].
 *
 * Envelope on the wire: `{"catalog": "<token>"}`. The token is
 * `<base64url(json)>.<base64url(signature)>`, where the signature is Ed25519 over the first
 * segment. The signed JSON carries both the header fields (`v`, `kid`, `type`) and the payload.
 */
object DirectSetCatalogParser {

    // The shape version + token type the client accepts (WRONG_TYPE fails closed before any key lookup).
    const val VERSION = 1
    const val TYPE = "direct-sets"

    // Lenient JSON: the client only needs the fields it reads.
    private val json = Json { ignoreUnknownKeys = true }

    /** Unwrap the `catalog` envelope from the [response] body, then verify + map it. */
    fun parse(
        response: String,
        keyring: LicenseKeyring,
        country: String,
        etag: String?,
        now: Date,
    ): CachedCatalog {
        // Non-JSON bodies and a missing or non-string "catalog" field all become MALFORMED.
        val envelope = runCatching { json.decodeFromString<Envelope>(response) }.getOrNull()
            ?: throw DirectSetCatalogException(DirectSetCatalogException.Kind.MALFORMED)
        return parseToken(envelope.catalog, keyring, country, etag, now)
    }

    /** Verify and map a bare token string. */
    fun parseToken(
        token: String,
        keyring: LicenseKeyring,
        country: String,
        etag: String?,
        now: Date,
    ): CachedCatalog {
        val malformed = DirectSetCatalogException(DirectSetCatalogException.Kind.MALFORMED)

        // 1. Two segments: signed JSON and signature.
        val segments = token.trim().split(".")
        // A missing dot or a third segment is malformed; only surrounding whitespace is trimmed
        // first.
        if (segments.size != 2) throw malformed
        val headerBytes = Base64Url.decode(segments[0]) ?: throw malformed
        val signature = Base64Url.decode(segments[1]) ?: throw malformed
        // Header and payload are both decoded from this one string, so every payload field comes
        // from the same bytes the signature covered.
        val body = headerBytes.toString(Charsets.UTF_8)

        // 2. header → type + kid, gated before any key lookup.
        val header = runCatching { json.decodeFromString<Header>(body) }.getOrNull() ?: throw malformed
        // Type is checked before version, so a token wrong in both is reported as WRONG_TYPE.
        if (header.type != TYPE) throw DirectSetCatalogException(DirectSetCatalogException.Kind.WRONG_TYPE)
        if (header.v != VERSION) {
            throw DirectSetCatalogException(
                DirectSetCatalogException.Kind.UNSUPPORTED_VERSION, header.v.toString(),
            )
        }
        val key = keyring.key(header.kid)
            ?: throw DirectSetCatalogException(DirectSetCatalogException.Kind.UNKNOWN_KEY)

        // 3. Verify before trusting any payload field: signature is Ed25519 over the first segment.
        val signingInput = segments[0].toByteArray(Charsets.UTF_8)
        if (!Ed25519.verify(key, signingInput, signature)) {
            throw DirectSetCatalogException(DirectSetCatalogException.Kind.BAD_SIGNATURE)
        }

        // 4. Decode the verified payload from the same signed JSON.
        val payload = runCatching { json.decodeFromString<Payload>(body) }.getOrNull() ?: throw malformed
        // Country match ignores case with Locale.ROOT, so "de" matches "DE" whatever the device
        // locale.
        if (payload.country.uppercase(Locale.ROOT) != country.uppercase(Locale.ROOT)) {
            throw DirectSetCatalogException(DirectSetCatalogException.Kind.WRONG_COUNTRY, payload.country)
        }

        // 5. Map to the domain model. The signed payload carries updatedAt in epoch *seconds*;
        //    Date takes milliseconds. Entries whose value doesn't fit are dropped.
        val sets = payload.sets.map { s ->
            CatalogSet(
                s.id,
                s.revision,
                Date(s.updatedAt * 1000L),
                s.name,
                s.nameEn ?: "",
                s.description ?: "",
                s.descriptionEn ?: "",
                s.entries.mapNotNull { e ->
                    val value = e.value.trim()
                    // An entry with no kind is kept if its value is either an IPv4 network or a
                    // valid domain name; an unknown kind follows the same rule.
                    val isIp = IPv4Network.parse(value) != null
                    // A "network" entry must be an IPv4 network, a "domain" entry must not be one,
                    // and any non-network value must parse as a domain name.
                    val drop = (e.kind == "network" && !isIp) ||
                        (e.kind == "domain" && isIp) ||
                        (!isIp && DomainName.parseUserInput(value) == null)
                    if (!drop) DirectEntry(value, e.comment ?: "") else null
                },
            )
        }

        // The stored country is always uppercased; etag and now are kept as passed.
        return CachedCatalog(
            payload.country.uppercase(Locale.ROOT),
            etag,
            now,
            sets,
        )
    }

    // --- wire shapes -----------------------------------------------------------------------

    @Serializable private class Envelope(val catalog: String)

    /**
     * Payload fields in the same JSON are skipped here because unknown keys are ignored.
     */
    @Serializable private class Header(val v: Int, val kid: String, val type: String)

    @Serializable private class Payload(
        val v: Int,
        val kid: String,
        val type: String,
        val country: String,
        val iat: Long,
        val sets: List<SetPayload>,
    )

    @Serializable private class SetPayload(
        val id: String,
        val revision: Int,
        val updatedAt: Long,
        val name: String,
        val nameEn: String? = null,
        val description: String? = null,
        val descriptionEn: String? = null,
        val entries: List<Entry> = emptyList(),
    )

    @Serializable private class Entry(val kind: String? = null, val value: String, val comment: String? = null)
}
