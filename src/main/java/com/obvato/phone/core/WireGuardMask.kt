package com.obvato.phone.core

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The mask [MaskedRelay] puts around WireGuard datagrams, and the ChaCha20 stream cipher
 * (RFC 8439) it and [ChaChaPoly] use.
 *
 * A masked datagram is the 12-byte nonce, then ChaCha20 over the 2-byte big-endian body
 * length and the body, then a random trailer. Together at most 60 bytes are added, which
 * [TunnelSettings.MASKED_MTU_CEILING] leaves room for.
 */
object WireGuardMask {
    private val key: ByteArray =
        MessageDigest.getInstance("SHA-256").digest("contour-mask-v1".toByteArray(Charsets.UTF_8))

    private val random = SecureRandom()

    /** ChaCha20 keystream from block [blockCounter] XORed onto [data] (RFC 8439, 2.4). */
    fun chacha20Xor(key: ByteArray, nonce: ByteArray, data: ByteArray, blockCounter: Int): ByteArray {
        val state = IntArray(16)
        state[0] = 0x61707865; state[1] = 0x3320646e; state[2] = 0x79622d32; state[3] = 0x6b206574
        for (i in 0 until 8) state[4 + i] = le32(key, i * 4)
        state[12] = blockCounter
        for (i in 0 until 3) state[13 + i] = le32(nonce, i * 4)
        val out = data.copyOf()
        val x = IntArray(16)
        var offset = 0
        while (offset < out.size) {
            state.copyInto(x)
            repeat(10) {
                quarter(x, 0, 4, 8, 12); quarter(x, 1, 5, 9, 13); quarter(x, 2, 6, 10, 14); quarter(x, 3, 7, 11, 15)
                quarter(x, 0, 5, 10, 15); quarter(x, 1, 6, 11, 12); quarter(x, 2, 7, 8, 13); quarter(x, 3, 4, 9, 14)
            }
            for (i in 0 until minOf(64, out.size - offset)) {
                val word = x[i / 4] + state[i / 4]
                out[offset + i] = (out[offset + i].toInt() xor (word ushr (8 * (i % 4)))).toByte()
            }
            offset += 64
            state[12]++
        }
        return out
    }

    private fun quarter(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
    }

    private fun le32(bytes: ByteArray, at: Int): Int =
        (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8) or
            ((bytes[at + 2].toInt() and 0xff) shl 16) or ((bytes[at + 3].toInt() and 0xff) shl 24)

    /** A WireGuard handshake initiation: type 1, three zero bytes, 148 bytes long. */
    fun isHandshakeInitiation(bytes: ByteArray): Boolean =
        bytes.size == 148 && bytes[0].toInt() == 1 && bytes[1].toInt() == 0 && bytes[2].toInt() == 0 && bytes[3].toInt() == 0

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** 0 to 46 random bytes. */
    fun randomTrailer(): ByteArray = randomBytes(random.nextInt(47))

    fun seal(body: ByteArray, nonce: ByteArray, trailer: ByteArray): ByteArray {
        val length = byteArrayOf((body.size ushr 8).toByte(), body.size.toByte())
        return nonce + chacha20Xor(key, nonce, length + body, 0) + trailer
    }

    /**
     * The WireGuard datagram inside the first [length] bytes of [buffer], or null when they
     * are not a masked WireGuard message.
     */
    fun open(buffer: ByteArray, length: Int): ByteArray? {
        if (length < 14) return null
        val plain = chacha20Xor(key, buffer.copyOfRange(0, 12), buffer.copyOfRange(12, length), 0)
        val size = ((plain[0].toInt() and 0xff) shl 8) or (plain[1].toInt() and 0xff)
        if (size < 4 || size > plain.size - 2) return null
        val inner = plain.copyOfRange(2, 2 + size)
        // Every WireGuard message starts with its type 1 to 4 and three zero bytes.
        return if (inner[0].toInt() in 1..4 && inner[1].toInt() == 0 && inner[2].toInt() == 0 && inner[3].toInt() == 0) inner else null
    }
}
