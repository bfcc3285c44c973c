/*
 * Checks Ed25519 signatures with BigInteger arithmetic modulo the field prime P, holding curve
 * points in extended coordinates (X, Y, Z, T). verify decodes the public key and the signature's
 * first 32 bytes into points, reads the last 32 bytes as s, and hashes R, key and message with
 * SHA-512 into h. It accepts when s times BASE equals R plus h times the key, using add, multiply
 * and sameAs for the point arithmetic.
 */
package com.obvato.phone.core

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Minimal Ed25519 signature verification.
 */
internal object Ed25519 {

    private class Point(
        val x: BigInteger,
        val y: BigInteger,
        val z: BigInteger,
        val t: BigInteger,
    )

    private val P: BigInteger = BigInteger.valueOf(2).pow(255) - BigInteger.valueOf(19)
    private val L: BigInteger =
        BigInteger.valueOf(2).pow(252) + BigInteger("")
    private val D: BigInteger =
        BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
    private val SQRT_M1: BigInteger =
        BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    private val D2: BigInteger = D.shiftLeft(1).mod(P)
    private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
    private val BASE: Point = affine(
        BigInteger(""),
        BigInteger(""),
    )

    /**
     * Sets Z = 1 and T = x*y, which keeps the extended-coordinate rule X*Y = Z*T.
     */
    private fun affine(x: BigInteger, y: BigInteger): Point =
        Point(x, y, BigInteger.ONE, x.multiply(y).remainder(P))

    private fun mul(a: BigInteger, b: BigInteger): BigInteger = a.multiply(b).mod(P)

    // Unified addition on extended coordinates, for both doubling and addition.
    private fun add(a: Point, b: Point): Point {
        val termA = mul(a.y.subtract(a.x).mod(P), b.y.subtract(b.x).mod(P))
        val termB = mul(a.y.add(a.x).mod(P), b.y.add(b.x).mod(P))
        val termC = mul(mul(a.t, b.t), D2)
        val termZ = mul(a.z, b.z).shiftLeft(1).mod(P)
        val e = termB.subtract(termA).mod(P)
        val f = termZ.subtract(termC).mod(P)
        val g = termZ.add(termC).mod(P)
        val h = termB.add(termA).mod(P)
        return Point(mul(e, f), mul(g, h), mul(f, g), mul(e, h))
    }

    /**
     * Double-and-add from the lowest bit. For scalar 5 (binary 101), bits 0 and 2 are set, so
     * result = point + 4*point. A zero scalar returns IDENTITY.
     */
    private fun multiply(point: Point, scalar: BigInteger): Point {
        var result = IDENTITY
        var current = point
        repeat(scalar.bitLength()) { bit ->
            if (scalar.testBit(bit)) result = add(result, current)
            current = add(current, current)
        }
        return result
    }

    /**
     * Compares X/Z and Y/Z by cross-multiplying, so one point held with different Z values still
     * matches.
     */
    private fun sameAs(a: Point, b: Point): Boolean =
        mul(a.x, b.z) == mul(b.x, a.z) && mul(a.y, b.z) == mul(b.y, a.z)

    // Reads bytes [from, to) as an unsigned little-endian integer.
    private fun littleEndian(bytes: ByteArray, from: Int, to: Int): BigInteger =
        BigInteger(1, bytes.copyOfRange(from, to).reversedArray())

    private fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        // The top bit of the last byte carries the parity of x. The remaining 255 bits are y, read
        // little-endian.
        val sign = (bytes[31].toInt() ushr 7) and 1
        val encodedY = bytes.copyOf().also { it[31] = (it[31].toInt() and 0x7F).toByte() }
        val y = littleEndian(encodedY, 0, 32)
        if (y >= P) return null
        // Rearranges the curve equation into x^2 = (y^2 - 1) / (d*y^2 + 1), with u as the
        // numerator and v as the denominator.
        val u = (y.multiply(y).remainder(P) - BigInteger.ONE).mod(P)
        val v = (D.multiply(y.multiply(y).remainder(P)) + BigInteger.ONE).mod(P)
        val x2 = u.multiply(v.modInverse(P)).remainder(P)
        // A candidate square root exists exactly when x2 is a quadratic residue mod P.
        var x = x2.modPow((P + BigInteger.valueOf(3)).shiftRight(3), P)
        // If the candidate squares to -x2 instead, multiplying by SQRT_M1 corrects it. If neither
        // candidate works, no point has this y.
        if ((x * x - x2).mod(P) != BigInteger.ZERO) x = x.multiply(SQRT_M1).remainder(P)
        if ((x * x - x2).mod(P) != BigInteger.ZERO) return null
        // Zero has no odd root, so sign 1 cannot be met. Otherwise x or P - x is picked to match
        // the sign bit's parity.
        if (x == BigInteger.ZERO && sign == 1) return null
        if (x.testBit(0) != (sign == 1)) x = P - x
        return affine(x, y)
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val a = decode(publicKey) ?: return false
        val r = decode(signature.copyOfRange(0, 32)) ?: return false
        val s = littleEndian(signature, 32, 64)
        if (s >= L) return false
        val hash = MessageDigest.getInstance("SHA-512")
        hash.update(signature, 0, 32)
        hash.update(publicKey)
        hash.update(message)
        // Reversing the digest reads the 64-byte SHA-512 output as a little-endian integer before
        // it is reduced mod L.
        val digest = hash.digest().reversedArray()
        val h = BigInteger(1, digest).mod(L)
        return sameAs(multiply(BASE, s), add(r, multiply(a, h)))
    }
}
