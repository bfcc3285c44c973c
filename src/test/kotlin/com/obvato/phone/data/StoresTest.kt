/*
 * Exercises the data layer's file stores under Robolectric, with the keystore provider installed
 * before every test. The stores covered are writeAtomically, the JSON-backed licence and profile
 * stores, and the keystore-sealed secrets, internal and sync-key vaults. All files live in a
 * Contour folder under the application's files directory, and some checks list that folder, so
 * they depend on exactly which files each step leaves behind. Damaged input is expected to be
 * renamed aside with a .broken- suffix and reported through damagedCopy, while the load returns an
 * empty value.
 */
package com.obvato.phone.data

import android.app.Application
import com.obvato.phone.core.ExitSecrets
import com.obvato.phone.core.InternalSecrets
import com.obvato.phone.core.StoredLicense
import com.obvato.phone.core.SyncKey
import java.io.File
import java.io.IOException
import java.security.Security
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn

/** The stores' rules: whole-file writes, damaged files kept aside, the keystore-sealed vaults. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use builds the path afresh from the application's files directory.
     */
    private val dir get() = File(app.filesDir, "Contour")

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @Test
    fun `an atomic write replaces the file whole and leaves no temporary file, even when it fails`() {
        val file = File(dir, "profiles.json")
        writeAtomically(file, "one")
        writeAtomically(file, "two")
        assertEquals("two", file.readText())
        // After two writes only the target is left, so the temporary file of each write is gone.
        assertEquals(listOf("profiles.json"), dir.list()!!.toList())

        // A directory can't be replaced by a file: the rename fails.
        val busy = File(dir, "busy").apply { mkdirs(); File(this, "inside").writeText("") }
        assertThrows(IOException::class.java) { writeAtomically(busy, "three") }
        // The temporary file is the target name plus .tmp and must be gone after the failed rename
        // too.
        assertFalse(File(dir, "busy.tmp").exists())
    }

    @Test
    fun `a broken file is kept aside and loads as empty`() {
        val license = File(dir, "license.json").apply { parentFile!!.mkdirs(); writeText("{broken") }
        // Unparseable JSON loads as a default StoredLicense rather than throwing.
        assertEquals(StoredLicense(), FileLicenseVault(license).load())
        // A bare JSON array is not accepted by ProfileStore: the test expects it to be set aside
        // like the broken licence.
        val profiles = File(dir, "profiles.json").apply { writeText("[]") }
        val store = ProfileStore(profiles)
        store.load()

        // Maps each set-aside copy to the name of the file it came from, which must keep the
        // original text.
        val copies = dir.listFiles()!!.filter { ".broken-" in it.name }.associate { it.name.substringBefore(".broken-") to it.readText() }
        assertEquals(mapOf("license.json" to "{broken", "profiles.json" to "[]"), copies)
        assertEquals(true, store.damagedCopy?.startsWith("profiles.json.broken-"))
    }

    @Test
    fun `the vaults keep their values sealed across instances`() {
        // Each value is written through one instance and read through fresh ones, so nothing can
        // come from memory.
        KeystoreSecretsVault(app).write("exit", ExitSecrets("private-key", "preshared"))
        KeystoreInternalVault(app).write("gateway", InternalSecrets("password"))
        val keys = KeystoreSyncKeyStore(app)
        val syncKey = SyncKey.generate()
        keys.save(syncKey)

        val secrets = KeystoreSecretsVault(app)
        assertEquals(ExitSecrets("private-key", "preshared"), secrets.readStrict("exit"))
        assertEquals(InternalSecrets("password"), KeystoreInternalVault(app).readStrict("gateway"))
        assertArrayEquals(syncKey.bytes, KeystoreSyncKeyStore(app).load()!!.bytes)
        // The plaintext private key must not appear in the vault file.
        assertFalse(File(dir, "secrets.vault").readText().contains("private-key"))

        secrets.delete("exit")
        assertNull(KeystoreSecretsVault(app).read("exit"))
        keys.remove()
        assertNull(keys.load())
    }

    @Test
    fun `a vault file that no longer opens is kept aside and reads as empty`() {
        // Bytes that do not form a sealed vault.
        File(dir, "secrets.vault").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40) { it.toByte() }) }
        val vault = KeystoreSecretsVault(app)
        // warmUp is where the unreadable file is set aside; the later strict read then finds
        // nothing.
        vault.warmUp()
        assertNull(vault.readStrict("exit"))
        assertEquals(true, vault.damagedCopy?.startsWith("secrets.vault.broken-"))
    }

    @Test
    fun `without the keystore a strict read throws while a plain read gives nothing`() {
        KeystoreSecretsVault(app).write("exit", ExitSecrets("private-key"))
        // With the provider removed the keystore cannot be opened. A plain read gives null, a
        // strict read throws, and the file is not treated as damaged. The finally block puts the
        // provider back for later tests.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        try {
            val vault = KeystoreSecretsVault(app)
            assertNull(vault.read("exit"))
            assertThrows(VaultUnavailableException::class.java) { vault.readStrict("exit") }
            assertNull(vault.damagedCopy)
        } finally {
            AndroidKeyStoreStandIn.install()
        }
    }
}
