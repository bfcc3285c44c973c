/*
 * Checks the ChaCha20 stream function and ChaCha20-Poly1305 against fixed vectors, then the
 * WireGuardMask datagram framing. A masked datagram is laid out as a 12-byte nonce, a 2-byte
 * length, the masked WireGuard message and a random trailer. open must give the message back only
 * when the length fits inside the datagram and the body is a WireGuard message type.
 */
package com.obvato.phone.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WireGuardMaskTest {
    /**
     * Parses pairs of hex digits into bytes; toByte wraps values above 127 to negatives, which
     * keeps byte arrays comparable to the vectors.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * US_ASCII gives one byte per character; the same plaintext serves both vector tests.
     */
    private val sunscreen =
        "Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it."
            .toByteArray(Charsets.US_ASCII)

    @Test
    fun chacha20MatchesRfc8439Vector() {
        // RFC 8439, 2.4.2: key 00..1f, nonce 000000000000004a00000000, initial block counter 1.
        val cipher = WireGuardMask.chacha20Xor(
            ByteArray(32) { it.toByte() }, hex("000000000000004a00000000"), sunscreen, 1,
        )
        assertArrayEquals(
            hex(
                "6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0bf91b65c5524733ab8f593dabcd62b357" +
                    "1639d624e65152ab8f530c359f0861d807ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab7793736" +
                    "5af90bbf74a35be6b40b8eedf2785e42874d",
            ),
            cipher,
        )
    }

    @Test
    fun chachaPolyMatchesRfc8439AeadVectorAndRefusesATamperedTag() {
        // RFC 8439, 2.8.2.
        val key = ByteArray(32) { (0x80 + it).toByte() }
        val nonce = hex("070000004041424344454647")
        val aad = hex("50515253c0c1c2c3c4c5c6c7")
        // seal returns the ciphertext followed by a 16-byte tag, so the tag is read from the last
        // 16 bytes and the ciphertext's start from the first 16.
        val sealed = ChaChaPoly.seal(key, nonce, sunscreen, aad)
        assertArrayEquals(hex("1ae10b594f09e26a7e902ecbd0600691"), sealed.copyOfRange(sealed.size - 16, sealed.size))
        assertArrayEquals(hex("d31a8d34648e60db7b86afbc53ef7ec2"), sealed.copyOfRange(0, 16))
        assertArrayEquals(sunscreen, ChaChaPoly.open(key, nonce, sealed, aad))

        // Flipping one ciphertext bit must make open return null rather than throw. Input of 15
        // bytes is shorter than a tag and is also refused.
        sealed[3] = (sealed[3].toInt() xor 1).toByte()
        assertNull(ChaChaPoly.open(key, nonce, sealed, aad))
        assertNull(ChaChaPoly.open(key, nonce, ByteArray(15), aad))
    }

    @Test
    fun maskedDatagramOpensBackToTheWireGuardMessage() {
        // Type byte 1 followed by three zero bytes in a 148-byte buffer. The check also depends on
        // length, since a 92-byte copy with the same header is refused.
        val initiation = ByteArray(148) { if (it == 0) 1 else (it * 7).toByte() }.also { it[1] = 0; it[2] = 0; it[3] = 0 }
        assertTrue(WireGuardMask.isHandshakeInitiation(initiation))
        assertFalse(WireGuardMask.isHandshakeInitiation(initiation.copyOf(92)))

        val trailer = WireGuardMask.randomTrailer()
        // Trailer lengths vary per datagram within 0..46 bytes.
        assertTrue(trailer.size in 0..46)
        val nonce = WireGuardMask.randomBytes(12)
        val masked = WireGuardMask.seal(initiation, nonce, trailer)
        // Nonce 12 + length field 2 + message 148 + trailer gives the datagram size; the body is
        // not enlarged by masking.
        assertEquals(12 + 2 + 148 + trailer.size, masked.size)
        assertArrayEquals(nonce, masked.copyOfRange(0, 12))
        // Bytes 14 to 162 hold the masked message, which must differ from the plaintext.
        assertFalse(masked.copyOfRange(14, 162).contentEquals(initiation))

        // The relay hands over its whole receive buffer with the datagram's length.
        val buffer = masked.copyOf(2048)
        // The buffer is padded with zeros to 2048 bytes; open uses only the first masked.size
        // bytes.
        assertArrayEquals(initiation, WireGuardMask.open(buffer, masked.size))
    }

    @Test
    fun openRefusesWhatIsNotAMaskedWireGuardMessage() {
        // Too short to hold a nonce and a length.
        assertNull(WireGuardMask.open(ByteArray(13), 13))
        // A length beyond the datagram.
        val data = byteArrayOf(4, 0, 0, 0, 9, 9, 9, 9)
        // A zero nonce and an empty trailer; a first byte of 4 is accepted as a WireGuard message
        // type.
        val masked = WireGuardMask.seal(data, ByteArray(12), ByteArray(0))
        // Dropping one byte leaves the stored length larger than what follows it.
        assertNull(WireGuardMask.open(masked, masked.size - 1))
        assertArrayEquals(data, WireGuardMask.open(masked, masked.size))
        // A body that is not a WireGuard message (type 5).
        val foreign = WireGuardMask.seal(byteArrayOf(5, 0, 0, 0, 1), ByteArray(12), ByteArray(3))
        assertNull(WireGuardMask.open(foreign, foreign.size))
    }
}
