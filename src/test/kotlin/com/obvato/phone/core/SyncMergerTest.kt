/*
 * Drives SyncMerger.merge through a series of calls that act out two devices sharing one cloud
 * sync document. Each call takes the configuration, book and secrets from the previous result, so
 * state passes between steps as it would on a device. Every test starts from the fixture of one
 * exit profile with generated keys and a book with sync enabled and started. The first test walks
 * through an upload, a no-op readback, an adoption on a second device, a rename and a deletion
 * tombstone. The second covers the states that block merging and a cloud record the validator
 * refuses.
 */
package com.obvato.phone.core

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncMergerTest {
    /**
     * Fixed rather than random so the clash test can build a second id that differs only in its
     * last character and can predict the conflict key as the id's uppercase string.
     */
    private val id = UUID.fromString("0d7c1b52-6f0e-4c3a-9a51-2f4b8e0c1a01")
    /**
     * The tunnel address is per device: the test expects it blanked in the uploaded record and
     * kept on this device after later merges.
     */
    private val exit = ExitProfile(
        id = id,
        name = "Amsterdam",
        endpointHost = "203.0.113.7",
        serverPublicKey = WireGuardKeys.publicKey(WireGuardKeys.generatePrivateKey())!!,
        tunnelAddress = "10.66.66.5/32",
    )
    /**
     * Kept apart because the preshared key must travel in the document, while the private key in
     * secrets must not.
     */
    private val psk = WireGuardKeys.generatePrivateKey()
    private val secrets = ExitSecrets(WireGuardKeys.generatePrivateKey(), psk)
    private val book = SyncBook(enabled = true, started = true)

    /**
     * Wraps the request object so each step in the tests reads as one call with its inputs in
     * order.
     */
    private fun merge(
        configuration: ContourConfiguration,
        book: SyncBook,
        secrets: Map<UUID, ExitSecrets>,
        file: SyncFileState,
        computer: String,
        now: Long,
    ) = SyncMerger.merge(SyncMergeRequest(configuration, book, secrets, file, computer, now))

    @Test
    fun threeWayMergeCarriesEditsAndDeletionsBetweenDevices() {
        // Device A uploads its exit; the device's tunnel address stays home.
        val a1 = merge(ContourConfiguration(exits = listOf(exit)), book.withExit(id, true), mapOf(id to secrets), SyncFileState.Missing, "alpha", 1000)
        // The file is Missing and the book marks the exit as synced, so there is something to
        // write: the phase is WaitingUpload, and the exit goes up at revision 1 with a blank
        // tunnel address and the preshared key.
        assertEquals(SyncPhase.WaitingUpload, a1.status.phase)
        assertEquals(setOf(id), a1.uploaded)
        val doc1 = a1.document!!
        val record = doc1.exits.single()
        assertEquals(1, record.revision)
        assertEquals("", record.profile!!.tunnelAddress)
        assertEquals(psk, record.presharedKey)

        // A reading back what it wrote has nothing to do.
        val a2 = merge(a1.configuration, a1.book, a1.secrets, SyncFileState.Document(doc1), "alpha", 1100)
        // The file equals what this device would write, so nothing is uploaded and the phase
        // becomes Agreed, carrying the now passed in (1100).
        assertEquals(SyncPhase.Agreed(1100), a2.status.phase)
        assertNull(a2.document)
        assertTrue(a2.uploaded.isEmpty())

        // Device B adopts the exit with its own default address and without A's private key.
        val b1 = merge(ContourConfiguration(), book, emptyMap(), SyncFileState.Document(doc1), "beta", 1200)
        assertTrue(b1.remoteApplied)
        val adopted = b1.configuration.exit(id)!!
        assertEquals("Amsterdam", adopted.name)
        // The blank cloud address is replaced with the default of a fresh ExitProfile, not left
        // empty.
        assertEquals(ExitProfile().tunnelAddress, adopted.tunnelAddress)
        assertEquals(ExitSecrets("", psk), b1.secrets[id])
        assertEquals(mapOf(id to SyncBadge.SYNCED), b1.status.badges)

        // B renames it: the local edit outranks the base revision and goes up as revision 2.
        val renamed = b1.configuration.copy(exits = listOf(adopted.copy(name = "Rotterdam")))
        // The local profile differs from base revision 1, so the merge treats it as a local edit
        // and uploads revision 1 + 1 = 2.
        val b2 = merge(renamed, b1.book, b1.secrets, SyncFileState.Document(doc1), "beta", 1300)
        val doc2 = b2.document!!
        assertEquals(2, doc2.exits.single().revision)
        assertEquals("Rotterdam", doc2.exits.single().profile!!.name)

        // A takes the rename and keeps its own address and private key.
        val a3 = merge(a2.configuration, a2.book, a2.secrets, SyncFileState.Document(doc2), "alpha", 1400)
        assertEquals("Rotterdam", a3.configuration.exit(id)!!.name)
        assertEquals("10.66.66.5/32", a3.configuration.exit(id)!!.tunnelAddress)
        assertEquals(secrets, a3.secrets[id])
        assertNull(a3.document)

        // B deletes the exit; the tombstone removes it on A together with its secrets.
        val b3 = merge(ContourConfiguration(), b2.book, b2.secrets, SyncFileState.Document(doc2), "beta", 1500)
        val tombstone = b3.document!!.exits.single()
        assertTrue(tombstone.deleted)
        assertEquals(3, tombstone.revision)
        // Applying the tombstone removes the exit, its secrets and its book entry, so later merges
        // on A no longer track the id.
        val a4 = merge(a3.configuration, a3.book, a3.secrets, SyncFileState.Document(b3.document!!), "alpha", 1600)
        assertNull(a4.configuration.exit(id))
        assertFalse(id in a4.secrets)
        assertFalse(a4.book.syncsExit(id))
    }

    @Test
    fun unusableFilesBlockAndInvalidRecordsConflict() {
        val configuration = ContourConfiguration(exits = listOf(exit))
        val synced = book.withExit(id, true)
        // With sync disabled the status is plain OFF and no document is built, even though the
        // file is missing and the exit is marked as synced.
        val off = merge(configuration, synced.copy(enabled = false), mapOf(id to secrets), SyncFileState.Missing, "alpha", 1)
        assertEquals(SyncStatus.OFF, off.status)
        assertNull(off.document)

        // A signed-out file blocks every synced exit and returns the configuration untouched.
        val signedOut = merge(configuration, synced, mapOf(id to secrets), SyncFileState.SignedOut, "alpha", 1)
        assertEquals(SyncStatus(SyncPhase.SignedOut, mapOf(id to SyncBadge.BLOCKED)), signedOut.status)
        assertEquals(configuration, signedOut.configuration)

        // A cloud exit named like a local one is refused with the validator's message.
        val other = UUID.fromString("0d7c1b52-6f0e-4c3a-9a51-2f4b8e0c1a02")
        // Revision 4 from another device, with the same name as the local exit and a blank address
        // as cloud records carry.
        val clash = SyncExitRecord(other, 4, 900, computer = "beta", profile = exit.copy(id = other, tunnelAddress = ""), presharedKey = "")
        val doc = SyncDocument(emptyList(), listOf(clash), SyncDirectRecord(0, 0, ""))
        val result = merge(configuration, synced, mapOf(id to secrets), SyncFileState.Document(doc), "alpha", 2)
        assertNull(result.configuration.exit(other))
        // The refused record is not adopted. Its conflict is keyed by the uppercase id string and
        // holds the validator's message.
        assertEquals(mapOf(other.toString().uppercase() to "Такое название уже есть"), result.book.conflicts)
        // A document is still produced, because A's own exit is not yet in the cloud file.
        assertNotNull(result.document)
        // Once nothing is left to write, the conflict is the phase.
        val again = merge(result.configuration, result.book, result.secrets, SyncFileState.Document(result.document!!), "alpha", 3)
        assertEquals(SyncPhase.Conflict("Такое название уже есть"), again.status.phase)
    }
}
