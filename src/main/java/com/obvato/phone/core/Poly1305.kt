/*
 * Computes a 16-byte Poly1305 tag from a 32-byte key and a message by evaluating the polynomial
 * over little-endian 16-byte blocks with BigInteger arithmetic modulo 2^130-5.
 */
package com.obvato.phone.core

import java.math.BigInteger
import kotlin.math.min

/** Poly1305 one-time authenticator (RFC 8439 §2.5), computed with BigInteger. */
object Poly1305 {
    private val P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5))
    private val R_CLAMP = BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16)

    private fun littleEndian(src: ByteArray, from: Int, toExclusive: Int): BigInteger =
        BigInteger(1, src.copyOfRange(from, toExclusive).reversedArray())

    fun mac(key: ByteArray, message: ByteArray): ByteArray {
        require(key.size == 32)
        val r = littleEndian(key, 0, 16).and(R_CLAMP)
        val s = littleEndian(key, 16, 32)

        var acc = BigInteger.ZERO
        var i = 0
        while (i < message.size) {
            val end = min(i + 16, message.size)
            // Append a single 0x01 byte just past the actual block length (RFC 8439 §2.5).
            val block = littleEndian(message, i, end)
                .or(BigInteger.ONE.shiftLeft((end - i) * 8))
            acc = acc.add(block).multiply(r).mod(P)
            i = end
        }
        // Masking to the low 128 bits reduces acc + s modulo 2^128.
        val tagBig = acc.add(s).and(BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE))

        val out = ByteArray(16)
        // BigInteger.toByteArray is big-endian and may be shorter than 16 bytes or carry an extra
        // sign byte, so reversing it and copying at most 16 bytes gives little-endian output that
        // is zero-padded at the top.
        val tagLe = tagBig.toByteArray().reversedArray()
        for (j in 0 until min(16, tagLe.size)) out[j] = tagLe[j]
        return out
    }
}
