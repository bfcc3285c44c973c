package com.obvato.phone.core

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.util.Base64

/**
 * WireGuard key handling: validation, canonical checks and key generation via
 * wireguard-android's [KeyPair].
 *
 * A valid WireGuard key is 44 base64 characters decoding to exactly 32 bytes.
 */
object WireGuardKeys {

    private val CANONICAL =
        Regex("")

    /** True when [key], trimmed, is 44 base64 characters decoding to 32 bytes. */
    fun isValid(key: String): Boolean = decode(key) != null

    /** Strict canonical check (no throwing decode). */
    fun isCanonical(key: String): Boolean = CANONICAL.matches(key) && decode(key) != null

    /** Hex encoding of the key's raw bytes, or null when the key is not a
     *  valid WireGuard key. */
    fun hex(key: String): String? =
        decode(key)?.joinToString("") { "".format(it.toInt() and 0xFF) }

    /** Decodes to 32 raw bytes, or null if not valid WireGuard key material. */
    fun decode(key: String): ByteArray? {
        val s = key.trim()
        if (s.length != 44) return null
        val bytes = runCatching { Base64.getDecoder().decode(s) }.getOrNull()
        return if (bytes != null && bytes.size == 32) bytes else null
    }

    /** A fresh private key in base64. */
    fun generatePrivateKey(): String = KeyPair().privateKey.toBase64()

    /** The base64 public key for [forPrivate], or null when it is not a valid key. */
    fun publicKey(forPrivate: String): String? {
        val s = forPrivate.trim()
        if (!isValid(s)) return null
        return try {
            KeyPair(Key.fromBase64(s)).publicKey.toBase64()
        } catch (_: KeyFormatException) {
            null
        }
    }
}
