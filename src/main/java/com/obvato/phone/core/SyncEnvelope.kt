package com.obvato.phone.core

import java.security.SecureRandom

/**
 * The connector's ciphertext format.
 *
 * ```
 * offset  size  field
 * 0       4     magic "CSY1" — also the format version
 * 4       12    ChaCha20-Poly1305 nonce (random per file)
 * 16      n     ChaCha20-Poly1305 output for the document
 * ```
 *
 * A magic of "CSY2" through "CSY9" is reported as an unsupported format version.
 */
object SyncEnvelope {

    /** The ciphertext's fixed shape: magic, nonce, tag. No valid file is shorter than this. */
    private const val MINIMUM_LENGTH = 4 + 12 + 16

    private val MAGIC = "CSY1".toByteArray(Charsets.US_ASCII)

    /** Binds ciphertexts to this format, so they cannot be replayed as anything else. */
    private val AAD = "contour-sync-v1".toByteArray(Charsets.US_ASCII)

    /**
     * A caller-supplied nonce must not repeat under the same key.
     */
    fun seal(plain: ByteArray, key: SyncKey, nonce: ByteArray = randomNonce()): ByteArray {
        val ciphertext = ChaChaPoly.seal(key.bytes, nonce, plain, AAD)
        // Example: a 10-byte document with a 16-byte tag gives 4 + 12 + 26 = 42 bytes.
        return MAGIC + nonce + ciphertext
    }

    /**
     * Returns the plaintext, or the reason the data could not be opened: not sync data,
     * an unsupported format version, or a ciphertext that does not open under [key].
     */
    fun open(data: ByteArray, key: SyncKey): Pair<ByteArray?, SyncCryptoError?> {
        // The length check comes before the magic check, so a truncated "CSY2" prefix still
        // reports NOT_SYNC_DATA.
        if (data.size < MINIMUM_LENGTH) return Pair(null, SyncCryptoError.NOT_SYNC_DATA)

        val magic = data.copyOfRange(0, 4)
        if (!magic.contentEquals(MAGIC)) {
            // A "CSY" prefix with a digit 2 to 9 is treated as another format version rather than
            // foreign data.
            val sameShape = magic[0] == 'C'.code.toByte() && magic[1] == 'S'.code.toByte() &&
                magic[2] == 'Y'.code.toByte() && magic[3] in '2'.code.toByte()..'9'.code.toByte()
            return Pair(null, if (sameShape) SyncCryptoError.UNSUPPORTED_VERSION else SyncCryptoError.NOT_SYNC_DATA)
        }

        val nonce = data.copyOfRange(4, 16)
        val ciphertext = data.copyOfRange(16, data.size)
        // A null result means authentication failed under this key, nonce and AAD.
        val plain = ChaChaPoly.open(key.bytes, nonce, ciphertext, AAD)
            ?: return Pair(null, SyncCryptoError.CANNOT_OPEN)
        return Pair(plain, null)
    }

    private fun randomNonce(): ByteArray = ByteArray(12).also { SecureRandom().nextBytes(it) }
}
