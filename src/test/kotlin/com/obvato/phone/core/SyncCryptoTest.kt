/*
 * Checks SyncEnvelope, which seals and opens an encoded SyncDocument under a 32-byte SyncKey
 * behind a "CSY1" header whose fourth byte carries the format version. It also checks
 * SyncRecoveryCode, which writes that key as hyphen-separated groups with check characters. open
 * and decode both return a pair of result and error, so each failure case is read from the second
 * element.
 */
package com.obvato.phone.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncCryptoTest {
    /**
     * A fixed 32-byte key, so every call within a test seals and encodes under the same key.
     */
    private val key = SyncKey(ByteArray(32) { (it * 3 + 1).toByte() })

    @Test
    fun envelopeSealsAndOpensAndRecoveryCodeGivesTheKeyBack() {
        val document = SyncDocument(emptyList(), emptyList(), SyncDirectRecord(1, 1_700_000_000, "pc", listOf("10.0.0.0/8")))
        val sealed = SyncEnvelope.seal(document.encoded(), key)
        assertEquals("CSY1", String(sealed.copyOfRange(0, 4), Charsets.US_ASCII))
        val (plain, error) = SyncEnvelope.open(sealed, key)
        assertNull(error)
        // Opening returns exactly the bytes that were sealed.
        assertArrayEquals(document.encoded(), plain)

        // The code is shown in groups of four; the decoder ignores case, spaces and hyphens.
        val code = SyncRecoveryCode.encode(key)
        // The code splits into 14 groups at its hyphens.
        assertEquals(14, code.split("-").size)
        assertEquals(key to null, SyncRecoveryCode.decode(code.lowercase().replace("-", " ")))
    }

    @Test
    fun envelopeReportsForeignVersionedAndWrongKeyData() {
        val sealed = SyncEnvelope.seal("{}".toByteArray(), key)
        // A freshly generated key differs, so the header passes but opening fails with
        // CANNOT_OPEN.
        assertEquals(SyncCryptoError.CANNOT_OPEN, SyncEnvelope.open(sealed, SyncKey.generate()).second)
        val newer = sealed.copyOf().also { it[3] = '2'.code.toByte() }
        assertEquals(SyncCryptoError.UNSUPPORTED_VERSION, SyncEnvelope.open(newer, key).second)
        val foreign = sealed.copyOf().also { it[0] = 'X'.code.toByte() }
        assertEquals(SyncCryptoError.NOT_SYNC_DATA, SyncEnvelope.open(foreign, key).second)
        // A 31-byte prefix is too short to be an envelope and reads as not sync data rather than
        // as a wrong key.
        assertEquals(SyncCryptoError.NOT_SYNC_DATA, SyncEnvelope.open(sealed.copyOf(31), key).second)
    }

    @Test
    fun recoveryCodeRefusesTyposAndLetterMixUpsAreRead() {
        val code = SyncRecoveryCode.encode(key)
        // Dropping one character fails the length check first.
        assertEquals(SyncRecoveryCodeError.WRONG_LENGTH, SyncRecoveryCode.decode(code.dropLast(1)).second)
        // "U" is outside the code's alphabet.
        assertEquals(SyncRecoveryCodeError.BAD_CHARACTER, SyncRecoveryCode.decode("U" + code.drop(1)).second)
        // One changed key character breaks the check characters.
        val first = code[0]
        // Uses 8 when the first character is already 7, so the text always changes.
        val typo = (if (first == '7') '8' else '7') + code.drop(1)
        assertEquals(SyncRecoveryCodeError.CHECKSUM, SyncRecoveryCode.decode(typo).second)
        // O and I/L read as 0 and 1.
        assertTrue(code.contains('0') && code.contains('1'))
        val mixed = code.replace('0', 'O').replace('1', 'l')
        assertEquals(key, SyncRecoveryCode.decode(mixed).first)
    }
}
