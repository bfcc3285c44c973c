package com.obvato.phone.core

import java.util.Locale
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Change-detection fingerprints of profiles and lists, built from their JSON form.
 *
 * The body mixes profile/list data with a device-only secret; empty comment maps and
 * empty set lists are left out so that they fingerprint the same as missing ones.
 */
object SyncFingerprint {
    const val DELETED = "deleted"

    /** 64-bit FNV-1a hash of the UTF-8 bytes, as hex, plus the byte length. */
    private fun digest(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        var hash = -0x340d631b7bdddcdbL
        for (b in bytes) {
            // Masking stops negative bytes from sign-extending, so each step mixes in only 0..255.
            hash = hash xor (b.toLong() and 0xffL)
            // Overflow wraps modulo 2^64, which the FNV multiply step relies on.
            hash *= 0x100000001b3L
        }
        // %x prints a negative Long as its unsigned two's-complement hex, so the hash is always 16
        // digits. Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%016x-%d", hash, bytes.size)
    }

    fun profile(profile: InternalProfile, password: String): String =
        digest(json.encodeToString(InternalBody("internal", ProfileValidator.normalized(profile), password)))

    fun exit(profile: ExitProfile, presharedKey: String): String =
        digest(json.encodeToString(ExitBody("exit", Validator.normalized(profile).copy(tunnelAddress = ""), presharedKey)))

    fun direct(
        list: DirectList,
        comments: Map<String, String>?,
        ownSets: List<OwnDirectSet>?,
        enabledCatalogSets: List<String>?,
    ): String {
        // Sorting makes the fingerprint independent of the map's iteration order.
        val nonEmptyComments = comments?.takeIf { it.isNotEmpty() }?.toSortedMap()
        return digest(json.encodeToString(
            DirectBody(
                kind = "direct",
                addresses = list.addresses,
                domains = list.domains,
                comments = nonEmptyComments,
                ownSets = ownSets?.takeIf { it.isNotEmpty() },
                enabledCatalogSets = enabledCatalogSets?.takeIf { it.isNotEmpty() },
            )
        ))
    }

    /**
     * explicitNulls = false omits null fields, so an emptied field encodes the same as a missing
     * one.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    @kotlinx.serialization.Serializable private class InternalBody(val kind: String, val profile: InternalProfile, val password: String)
    @kotlinx.serialization.Serializable private class ExitBody(val kind: String, val profile: ExitProfile, val presharedKey: String)
    @kotlinx.serialization.Serializable private class DirectBody(
        val kind: String,
        val addresses: List<String>,
        val domains: List<String>,
        val comments: Map<String, String>? = null,
        val ownSets: List<OwnDirectSet>? = null,
        val enabledCatalogSets: List<String>? = null,
    )
}
