/*
 * Converts a 32-byte SyncKey to a typed recovery code and back. encode packs the key into 52
 * base32 characters, adds 4 checksum characters taken from SHA-256 over a fixed prefix plus the
 * key, and joins the result in hyphenated fours. decode accepts loose input, repacks the bits, and
 * checks the padding and checksum. It reports failure as a SyncRecoveryCodeError instead of
 * throwing.
 */
package com.obvato.phone.core

import java.security.MessageDigest
import java.util.Locale

/**
 * Builder/parser for the 256-bit sync recovery code.
 */
object SyncRecoveryCode {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"  // no I L O U
    private const val KEY_CHARS = 52                                  // ceil(256/5)
    private const val CHECKSUM_CHARS = 4
    private const val TOTAL_CHARS = KEY_CHARS + CHECKSUM_CHARS

    fun encode(key: SyncKey): String {
        // For example, 32 bytes give 52 plus 4 characters, which is 14 groups; base32 throws for
        // any other key length.
        val body = base32(key.bytes) + checksum(key.bytes)
        return body.chunked(4).joinToString("-")
    }

    /** key + null error on success, null + error otherwise. */
    fun decode(input: String): Pair<SyncKey?, SyncRecoveryCodeError?> {
        val values = ArrayList<Int>()
        // Case, hyphens and whitespace are ignored, and I, L and O are read as digits, but U still
        // fails as BAD_CHARACTER.
        for (ch in input.uppercase(Locale.ROOT)) {
            if (ch == '-' || ch.isWhitespace()) continue
            val c = when (ch) {
                'I', 'L' -> '1'                  // crockford ambiguity map
                'O' -> '0'
                else -> ch
            }
            val i = ALPHABET.indexOf(c)
            if (i < 0) return null to SyncRecoveryCodeError.BAD_CHARACTER
            values.add(i)
        }
        if (values.size != TOTAL_CHARS) return null to SyncRecoveryCodeError.WRONG_LENGTH
        val bytes = ArrayList<Byte>()
        var buffer = 0L
        var bits = 0
        for (v in values.take(KEY_CHARS)) {
            buffer = (buffer shl 5) or v.toLong()
            bits += 5
            while (bits >= 8) {
                bits -= 8
                bytes.add((buffer ushr bits and 0xFF).toByte())
            }
            buffer = buffer and ((1L shl bits) - 1)
        }
        // 52 chars * 5 bits = 260; the last 4 must be zero padding
        if (bytes.size != SyncKey.BYTE_COUNT || bits != 4 || (buffer and 0xF) != 0L) {
            // A wrong byte count or nonzero pad bits is also reported as CHECKSUM, because encode
            // always zero-fills the pad.
            return null to SyncRecoveryCodeError.CHECKSUM
        }
        val key = bytes.toByteArray()
        // Rebuilding the checksum from indices turns any I, L or O typed there into canonical
        // digits before the comparison.
        val given = values.takeLast(CHECKSUM_CHARS).joinToString("") { ALPHABET[it].toString() }
        if (given != checksum(key)) return null to SyncRecoveryCodeError.CHECKSUM
        return SyncKey(key) to null
    }

    private fun base32(data: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                sb.append(ALPHABET[(buffer ushr bits) and 0x1F])
            }
            buffer = buffer and ((1 shl bits) - 1)
        }
        // Left-aligns the leftover bits with zero fill; for 32 bytes one bit remains and is
        // shifted left by 4.
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        check(sb.length == KEY_CHARS)
        return sb.toString()
    }

    private fun checksum(key: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("contour-sync-recovery-v1".toByteArray() + key)
        val v = ((digest[0].toInt() and 0xFF) shl 16) or
            ((digest[1].toInt() and 0xFF) shl 8) or (digest[2].toInt() and 0xFF)
        // Keeps the top 20 bits of the first three digest bytes, which the loop cuts into four
        // 5-bit characters at shifts 15, 10, 5 and 0.
        val top20 = v ushr 4
        return (0 until CHECKSUM_CHARS).map { ALPHABET[(top20 ushr (15 - 5 * it)) and 0x1F] }
            .joinToString("")
    }
}
