/*
 * Authenticated encryption: seal XORs the ChaCha20 keystream from block counter 1 and appends a
 * 16-byte Poly1305 tag, and open checks that tag before decrypting.
 */
package com.obvato.phone.core

import java.security.MessageDigest

object ChaChaPoly {
    /**
     * Keystream block 0 over 32 zero bytes yields the one-time Poly1305 key, so payload encryption
     * starts at counter 1.
     */
    private fun oneTimeKey(key: ByteArray, nonce: ByteArray): ByteArray =
        WireGuardMask.chacha20Xor(key, nonce, ByteArray(32), 0)

    /**
     * Zero padding up to the next multiple of 16; length 20 gives 12 bytes, length 32 gives 0.
     */
    private fun pad16(length: Int): ByteArray =
        ByteArray((16 - (length % 16)) % 16)

    private fun le64(value: Int): ByteArray = ByteArray(8) { index ->
        ((value.toLong() ushr (index * 8)) and 0xff).toByte()
    }

    private fun tag(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
        val input = aad + pad16(aad.size) + ciphertext + pad16(ciphertext.size) +
            le64(aad.size) + le64(ciphertext.size)
        return Poly1305.mac(oneTimeKey(key, nonce), input)
    }

    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val ciphertext = WireGuardMask.chacha20Xor(key, nonce, plain, 1)
        return ciphertext + tag(key, nonce, aad, ciphertext)
    }

    fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
        if (sealed.size < 16) return null
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val receivedTag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        val expected = tag(key, nonce, aad, ciphertext)
        // Constant-time compare; a wrong key, nonce, aad or tag returns null before any
        // decryption.
        if (!MessageDigest.isEqual(receivedTag, expected)) return null
        return WireGuardMask.chacha20Xor(key, nonce, ciphertext, 1)
    }
}
