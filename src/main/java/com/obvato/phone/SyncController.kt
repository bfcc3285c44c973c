package com.obvato.phone

import com.obvato.phone.core.ServerSyncFiles
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.SyncBook
import com.obvato.phone.core.SyncFileState
import com.obvato.phone.core.SyncMergeRequest
import com.obvato.phone.core.SyncMerger
import com.obvato.phone.core.SyncPhase
import com.obvato.phone.core.SyncServerException
import com.obvato.phone.core.SyncStatus
import com.obvato.phone.core.SyncText
import com.obvato.phone.data.SyncBookStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps a tile's exits, profiles and their secrets shared with a computer through a sync document on a server.
 *
 * There is no push: the phone reads the document at most about every [POLL_INTERVAL] seconds while sync is
 * enabled, and right away when a caller forces it, such as after enabling.
 */
class SyncController(
    private val scope: CoroutineScope,
    private val files: ServerSyncFiles,
    private val bookStore: SyncBookStore,
    private val host: SyncHost,
    private val computerName: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val _book = MutableStateFlow(bookStore.load())
    val book: StateFlow<SyncBook> = _book.asStateFlow()

    // Until the first pass finishes, an enabled book shows as waiting to upload.
    private val _status = MutableStateFlow(if (_book.value.enabled) SyncStatus(SyncPhase.WaitingUpload) else SyncStatus.OFF)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** True while a setup or a server deletion is running, so the sheet can show a spinner.*/
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The line the last setup move left for the sheet, or null when there is nothing to say. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    val enabled: Boolean get() = _book.value.enabled

    fun clearMessage() { _message.value = null }

    private fun setBook(next: SyncBook) {
        _book.value = next
        bookStore.save(next)
    }

    // ---- marks here ----------------------------------------------------------------------------

    fun setExitSynced(id: UUID, synced: Boolean) {
        // Marks are only kept while sync is enabled; when it is off they are dropped.
        if (!_book.value.enabled) return
        setBook(_book.value.withExit(id, synced))
    }

    fun setProfileSynced(id: UUID, synced: Boolean) {
        if (!_book.value.enabled) return
        setBook(_book.value.withProfile(id, synced))
    }

    // ---- the merge -----------------------------------------------------------------------------

    /**
     * Starts a reconciliation in the background.
     *
     * Skipped entirely inside the poll interval unless forced, so a flurry of calls costs one read.
     */
    fun reconcile(force: Boolean = false) {
        if (!_book.value.enabled) return
        if (!force) {
            val due = nextPoll
            if (due != null && clock() < due) return
        }
        // Forced because the interval was already checked here.
        scope.launch { reconcileNow(force = true) }
    }

    /**
     * One merge, run to a fixed point. Suspends, so the connect path can wait for it.
     *
     * A second call that arrives while one is running does not start a second: it raises [again] and the
     * running loop goes around once more with the newest inputs.
     */
    suspend fun reconcileNow(force: Boolean = false) {
        if (!_book.value.enabled) return
        if (!force) {
            val due = nextPoll
            if (due != null && clock() < due) return
        }
        // Raised before the running check, so a call that lands during a pass makes the loop go
        // round once more instead of being lost.
        again = true
        if (running) return
        running = true
        try {
            // Cleared before each pass, so a request raised during this pass, or by a write
            // conflict, runs another one.
            while (again) {
                again = false
                reconcileOnce()
            }
        } finally {
            running = false
        }
    }

    private suspend fun reconcileOnce() {
        if (!_book.value.enabled) {
            _status.value = SyncStatus.OFF
            return
        }
        // Scheduled before the read, so a failed or slow read still holds unforced calls back for
        // POLL_INTERVAL seconds, e.g. a pass at 1000 blocks them until 1060.
        nextPoll = clock() + POLL_INTERVAL

        val read = files.read()
        // Turned off while the read was in flight: the answer to it must not revive anything.
        val book = _book.value
        if (!book.enabled) {
            _status.value = SyncStatus.OFF
            return
        }
        // The server data is gone after a pass had already agreed with it: it was erased elsewhere.
        if (read is SyncFileState.Erased && book.serverAgreed) {
            setBook(book.copy(enabled = false, serverAgreed = false))
            // Cleared so a later enable polls at once.
            nextPoll = null
            _status.value = SyncStatus.OFF
            host.post(SyncText.erasedElsewhere)
            return
        }

        val now = clock()
        val config = host.configuration()
        val secretsBefore = host.secrets(config.exits.map { it.id })
        val internalBefore = host.internalSecrets(config.profiles.map { it.id })

        val result = SyncMerger.merge(
            SyncMergeRequest(
                configuration = config,
                book = book,
                secrets = secretsBefore,
                file = read,
                computer = computerName(),
                now = now,
                internalSecrets = internalBefore,
            ),
        )

        // Saved only when the merge changed the book, to spare a store write on every poll.
        if (result.book != book) setBook(result.book)

        // Ids whose secrets the merge dropped, so the host removes them too.
        val removedSecretIds = secretsBefore.keys.filter { it !in result.secrets.keys }
        val removedInternalIds = internalBefore.keys.filter { it !in result.internalSecrets.keys }

        // Internal secrets are handed to the host before the configuration and secrets, and each
        // only when the merge changed it.
        if (result.internalSecrets != internalBefore) {
            host.applyInternal(result.internalSecrets, removedInternalIds)
        }
        if (result.configuration != config || result.secrets != secretsBefore) {
            host.apply(result.configuration, result.secrets, removedSecretIds)
        }
        _status.value = result.status

        val document = result.document
        // With nothing to write, a document already on the server still counts as agreement.
        if (document == null) {
            // Only a read that returned a document confirms agreement; an erased or failed read
            // does not.
            if (read is SyncFileState.Document) markServerAgreed()
            return
        }

        try {
            files.write(document)
        } catch (error: SyncServerException) {
            // The badges from the merge are kept, with the uploaded entries shown as waiting
            // again.
            _status.value = SyncStatus(SyncPhase.WaitingUpload, SyncMerger.markWaiting(result.status, result.uploaded).badges)
            handleWriteFailure(error)
            return
        } catch (_: IOException) {
            _status.value = SyncStatus(SyncPhase.WaitingUpload, SyncMerger.markWaiting(result.status, result.uploaded).badges)
            return
        }
        try {
            // A successful write ends any run of conflicts.
            conflictRetries = 0
            val agreed = SyncMerger.markAgreed(result, now)
            // Re-read rather than reusing book, since marks set during the write must survive;
            // only lastAgreedAt is carried over.
            if (_book.value.lastAgreedAt != agreed.book.lastAgreedAt) {
                setBook(_book.value.copy(lastAgreedAt = agreed.book.lastAgreedAt))
            }
            markServerAgreed()
            _status.value = agreed.status
        } catch (error: SyncServerException) {
            _status.value = SyncStatus(SyncPhase.WaitingUpload, SyncMerger.markWaiting(result.status, result.uploaded).badges)
            handleWriteFailure(error)
        } catch (_: IOException) {
            _status.value = SyncStatus(SyncPhase.WaitingUpload, SyncMerger.markWaiting(result.status, result.uploaded).badges)
        }
    }

    /**
     * Notes that the server holds a document this phone agrees with, so that a later missing file reads
     * as erased.
     */
    private fun markServerAgreed() {
        val current = _book.value
        if (current.enabled && !current.serverAgreed) {
            setBook(current.copy(serverAgreed = true))
        }
    }

    /** Retries after a write conflict, bounded by [CONFLICT_RETRY_LIMIT]. */
    private var conflictRetries = 0

    private fun handleWriteFailure(error: SyncServerException) {
        // Up to three conflicts in a row each re-merge at once; the fourth resets the count and
        // the next attempt waits for the regular poll.
        if (error is SyncServerException.Conflict && conflictRetries < CONFLICT_RETRY_LIMIT) {
            conflictRetries++
            // Drop the schedule so the re-merge runs now, against the document that just won the race.
            nextPoll = null
            // Picked up by the loop in reconcileNow, since this runs inside reconcileOnce.
            again = true
        } else {
            conflictRetries = 0
        }
    }

    // ---- enabling and disabling ----------------------------------------------------------------

    /**
     * Prepares the server files and, once they report sync as enabled, turns sync on here.
     */
    suspend fun enable(): ServerSyncSetup {
        _busy.value = true
        _message.value = null
        val setup = files.prepare()
        report(setup)
        if (setup is ServerSyncSetup.Enabled) switchOn()
        _busy.value = false
        return setup
    }

    suspend fun acceptRecoveryCode(code: String): ServerSyncSetup {
        _busy.value = true
        _message.value = null
        val setup = files.accept(code)
        report(setup)
        if (setup is ServerSyncSetup.Enabled) switchOn()
        _busy.value = false
        return setup
    }

    private fun report(setup: ServerSyncSetup) {
        _message.value = when (setup) {
            is ServerSyncSetup.SignedOut -> setup.text
            is ServerSyncSetup.Failed -> setup.text
            else -> null
        }
    }

    private suspend fun switchOn() {
        // Cleared so that no server file right after enabling is read as not yet written rather
        // than as erased elsewhere.
        val book = _book.value.copy(serverAgreed = false)
        setBook(
            book.enabling(
                host.configuration().exits.map { it.id },
                host.configuration().profiles.map { it.id },
            ),
        )
        nextPoll = null
        conflictRetries = 0
        _status.value = SyncStatus(SyncPhase.WaitingUpload)
        // When a pass is already running, this only raises again and returns without waiting for
        // it.
        reconcileNow(force = true)
    }

    /** Turns sync off here. */
    fun disable() {
        setBook(_book.value.copy(enabled = false, serverAgreed = false))
        nextPoll = null
        _status.value = SyncStatus.OFF
    }

    /**
     * Erases the sync data on the server and, when that succeeds, turns sync off here.
     *
     * Returns the error message when the deletion fails, or null.
     */
    suspend fun deleteServerData(): String? {
        _busy.value = true
        try {
            files.deleteServerData()
        } catch (error: SyncServerException) {
            // Returning here skips disable, so sync stays on when the deletion fails.
            return error.message
        } catch (error: IOException) {
            return error.message
        } finally {
            _busy.value = false
        }
        disable()
        return null
    }

    /** The recovery code of the server account. */
    fun recoveryCode(): String? = files.recoveryCode()

    private companion object {
        /**
         * How many times in a row a write conflict triggers an immediate re-merge.
         */
        const val CONFLICT_RETRY_LIMIT = 3

        /**
         * Seconds between polls of the server document while sync is enabled.
         */
        const val POLL_INTERVAL = 60L
    }

    // Null means the next poll is due now; otherwise it holds clock seconds.
    private var nextPoll: Long? = null
    private var running = false
    private var again = false
}
