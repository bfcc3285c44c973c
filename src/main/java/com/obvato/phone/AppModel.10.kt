package com.obvato.phone

import android.app.Application
import android.net.Uri
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitImport
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.WireGuardKeys
import com.obvato.phone.data.KeystoreSecretsVault
import com.obvato.phone.data.KeystoreSetupVault
import com.obvato.phone.tunnel.TunnelController
import com.obvato.phone.ui.VpsSetupRunner
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

class AppModel(
    private val app: Application,
    private val scope: CoroutineScope,
    private val vault: KeystoreSecretsVault,
    private val tunnel: TunnelController,
    private val sync: SyncController?,
    private val setupVault: KeystoreSetupVault,
) {
    private var setupsRestored = false
    private val editors = LinkedHashMap<UUID, EditorSetup>()
    private var setupSave: Job? = null
    private val sshBusy = AtomicBoolean(false)

    suspend fun readSharedText(uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Over 64 KiB, a missing stream, or any read error all yield null.
            app.contentResolver.openInputStream(uri)?.use { readLimited(it, 64 * 1024)?.toString(Charsets.UTF_8) }
        }.getOrNull()
    }

    fun parseImport(text: String): Result<ExitImport> = runCatching { ExitImport.parse(text) }

    fun generateKey(): String = WireGuardKeys.generatePrivateKey()

    private var wizard: WizardSetup? = null

    fun wizardSetup(): WizardSetup = wizard ?: run {
        val state = ExitWizardState.new(this::generateKey)
            .let { it.copy(draft = it.draft.copy(syncEnabled = sync?.enabled == true)) }
        WizardSetup(state, VpsSetupRunner(this), this::setupsChanged).also {
            wizard = it
        }
    }

    fun closeWizardSetup() {
        wizard = null
        setupsChanged()
    }

    fun editorSetup(draft: ExitDraft, directAdditions: List<String>, openScript: Boolean): EditorSetup =
        editors.getOrPut(draft.profile.id) {
            EditorSetup(draft, directAdditions, openScript, VpsSetupRunner(this), this::setupsChanged)
        }

    fun closeEditorSetup(setup: EditorSetup) {
        // Identity check, so closing a stale setup never removes a newer one opened later for the
        // same exit id.
        if (editors[setup.exitId] === setup) editors.remove(setup.exitId)
        setupsChanged()
    }

    suspend fun resumableSetup(): ResumableSetup? {
        // Stored setups are loaded at most once per instance. Setups already open in memory win
        // over stored ones with the same key.
        if (!setupsRestored) {
            setupsRestored = true
            val stored = withContext(Dispatchers.IO) { setupVault.entries() }
            if (wizard == null) stored[WIZARD_KEY]?.let { setup ->
                wizard = WizardSetup(setup.wizardState(), VpsSetupRunner(this), this::setupsChanged)
            }
            stored.forEach { (key, setup) ->
                if (key.startsWith("editor:") && editors[setup.profile.id] == null) {
                    editors[setup.profile.id] = EditorSetup(
                        setup.draft, setup.directAdditions, setup.showScript,
                        VpsSetupRunner(this), this::setupsChanged,
                    )
                }
            }
            if (stored.isNotEmpty()) tunnel.log("незаконченная настройка выхода восстановлена")
        }
        wizard?.let { return ResumableSetup.Wizard }
        // The editor added earliest is offered, because LinkedHashMap keeps insertion order and
        // getOrPut never reorders existing entries.
        editors.values.lastOrNull()?.let { return ResumableSetup.Editor(it.draft, it.directAdditions, it.showScript) }
        return null
    }

    /** Saves the open setups after a one-second pause; each call cancels the previous pending save. */
    private fun setupsChanged() {
        // Debounce: rapid edits collapse into one save of the latest state.
        setupSave?.cancel()
        setupSave = scope.launch {
            delay(1_000)
            val snapshot = buildMap<String, StoredExitSetup> {
                wizard?.takeIf { it.worthKeeping }?.let { put(WIZARD_KEY, StoredExitSetup.of(it.state)) }
                editors.values.forEach { setup ->
                    val current = vault.read(setup.exitId.toString())?.privateKey.orEmpty()
                    // An editor is stored only while its draft holds a non-blank private key that
                    // differs from the one already in the vault.
                    if (setup.draft.privateKey.trim().isNotEmpty() && setup.draft.privateKey.trim() != current) {
                        put(StoredExitSetup.editorKey(setup.exitId), StoredExitSetup.of(setup))
                    }
                }
            }
            withContext(Dispatchers.IO) { setupVault.persist(snapshot) }
        }
    }

    /**
     * Only the caller that flips the flag from false gets true; the rest get false until
     * releaseSsh.
     */
    fun claimSsh(): Boolean = sshBusy.compareAndSet(false, true)

    fun releaseSsh() {
        sshBusy.set(false)
    }

    companion object {
        private const val WIZARD_KEY = "wizard"

        /** Reads the whole stream, or returns null once more than [limit] bytes have been read. */
        @Throws(IOException::class)
        fun readLimited(stream: InputStream, limit: Int): ByteArray? {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) return output.toByteArray()
                output.write(buffer, 0, read)
                // Checked after each write, so up to limit plus 8191 bytes may be buffered before
                // returning null; a stream of exactly limit bytes is returned whole.
                if (output.size() > limit) return null
            }
        }
    }

    private data class Target(val exit: UUID? = null, val internals: List<UUID> = emptyList()) {
        fun isEmpty(): Boolean = exit == null && internals.isEmpty()

        fun contains(id: UUID): Boolean = id == exit || internals.contains(id)

        /**
         * With no exit and internals a and b this gives "exit=;internal=a,b"; the empty exit
         * decodes back to null.
         */
        fun encoded(): String = "exit=${exit ?: ""};internal=${internals.joinToString(",")}"

        companion object {
            /** Parses the "exit=<id>;internal=<id>,<id>" form; ids that don't parse are skipped. */
            fun decoded(text: String?): Target? {
                fun id(value: String): UUID? = runCatching { UUID.fromString(value.trim()) }.getOrNull()

                if (text.isNullOrBlank()) return null
                // A field without '=' gets an empty value; for a repeated key the last one wins.
                val fields = text.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
                return Target(
                    exit = fields["exit"]?.let { id(it) },
                    internals = fields["internal"].orEmpty().split(',').mapNotNull { id(it) },
                )
            }
        }
    }
}
