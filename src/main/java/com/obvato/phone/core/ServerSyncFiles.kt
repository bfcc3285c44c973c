package com.obvato.phone.core

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The document flow backed by the sync server.
 *
 * Reads decide, in order: can we hear the server at all, is there
 * anything there, is there a key to open it with, can that key open it,
 * and is what it contains still a document we understand. Each answer
 * is its own state.
 *
 * Writes send the revision this process last read or wrote. Without one,
 * a write is refused with [SyncServerException.Conflict] instead of
 * overwriting the server's copy.
 */
class ServerSyncFiles(
    private val server: SyncServerTransport,
    private val keys: SyncKeyStore,
) {

    /**
     * Guards knownRevision, which these suspend calls may reach from different threads.
     */
    private val lock = Any()

    /** Last document revision this process fetched, wrote or deleted. */
    private var knownRevision: Int? = null

    /** Load the file and say exactly what it is. */
    suspend fun read(): SyncFileState {
        val blob = try {
            server.fetch()
        } catch (error: SyncServerException) {
            // Every failed fetch drops the remembered revision, so a later write is refused
            // instead of being sent against a stale one.
            forgetRevision()
            return state(error)
        } catch (error: IOException) {
            forgetRevision()
            return SyncFileState.Offline(error.message ?: "")
        }
        val ciphertext = blob.ciphertext
            ?: run {
                setRevision(blob.revision)
                // A revision above zero with no ciphertext means a file existed and was deleted,
                // while zero means none was ever written. Either way the revision is kept so the
                // first write can go against it.
                return if (blob.revision > 0) SyncFileState.Erased else SyncFileState.Missing
            }

        val key = try {
            withContext(Dispatchers.Default) { keys.load() }
        } catch (error: Exception) {
            // A keystore failure is not proof that the key is absent.
            forgetRevision()
            return SyncFileState.Offline(error.message ?: "")
        } ?: run {
            forgetRevision()
            return SyncFileState.NeedsKey
        }

        val (opened, cryptoError) = withContext(Dispatchers.Default) { SyncEnvelope.open(ciphertext, key) }
        if (opened == null) {
            forgetRevision()
            return when (cryptoError) {
                SyncCryptoError.CANNOT_OPEN -> SyncFileState.WrongKey
                SyncCryptoError.UNSUPPORTED_VERSION ->
                    SyncFileState.Offline(SyncServerText.unsupportedVersion)
                else -> SyncFileState.Unreadable
            }
        }

        val document = withContext(Dispatchers.Default) { SyncDocument.decode(opened) }
            .first ?: run {
            forgetRevision()
            return SyncFileState.Unreadable
        }

        // Only an opened document proves that this ciphertext belongs to
        // this format. A wrong or corrupt file leaves no revision, so
        // writes against it are refused.
        setRevision(blob.revision)
        return SyncFileState.Document(document)
    }

    /** Save, refusing a silent overwrite of a newer or unknown remote write. */
    suspend fun write(document: SyncDocument) {
        // A missing key is reported as Rejected. A keystore exception is not caught here and
        // reaches the caller.
        val key = withContext(Dispatchers.Default) { keys.load() }
            ?: throw SyncServerException.Rejected(SyncServerText.noKey)

        // Never write against a revision this process has not seen.
        // It is absent both before a read and after a failed one, so
        // both are refused the same way.
        val expected = currentRevision()
            ?: throw SyncServerException.Conflict(revision = 0)
        val ciphertext = withContext(Dispatchers.Default) { SyncEnvelope.seal(document.encoded(), key) }
        // The server's answer becomes the revision for the next write. If put throws, the previous
        // revision stays.
        setRevision(server.put(ciphertext, ifRevision = expected))
    }

    /**
     * Only SignedOut has its own state. Every other server error shows as Offline with its
     * message.
     */
    private fun state(error: SyncServerException): SyncFileState = when (error) {
        is SyncServerException.SignedOut -> SyncFileState.SignedOut
        is SyncServerException.Conflict -> SyncFileState.Offline(error.message ?: "")
        is SyncServerException.TooLarge -> SyncFileState.Offline(error.message ?: "")
        is SyncServerException.RateLimited -> SyncFileState.Offline(error.message ?: "")
        else -> SyncFileState.Offline(error.message ?: "")
    }

    /** Whether this device currently holds a key. */
    val hasKey: Boolean get() = runCatching { keys.load() }.getOrNull() != null

    /** The stored key as a recovery code, or null when there is none. */
    fun recoveryCode(): String? =
        runCatching { keys.load() }.getOrNull()?.let { SyncRecoveryCode.encode(it) }

    /**
     * Decide what this device should do about the key, from the file on
     * the server.
     */
    suspend fun prepare(): ServerSyncSetup {
        val existing = try {
            keys.load()
        } catch (error: Exception) {
            // A keystore failure is a failed attempt, not an absent key.
            // Generating here could orphan usable data that already exists.
            return ServerSyncSetup.Failed(error.message ?: "")
        }
        if (existing != null) return ServerSyncSetup.Enabled(recoveryCode = null)
        val blob = try {
            server.fetch()
        } catch (error: SyncServerException.SignedOut) {
            return ServerSyncSetup.SignedOut(error.message ?: "")
        } catch (error: SyncServerException) {
            return ServerSyncSetup.Failed(error.message ?: "")
        } catch (error: IOException) {
            return ServerSyncSetup.Failed(error.message ?: "")
        }
        // An erased file also has no ciphertext, so it too gets a fresh key here.
        if (blob.ciphertext != null) {
            // There is a file and no key here. Only its holder can
            // open it, so the person has to be asked for the code.
            return ServerSyncSetup.NeedsRecoveryCode
        }
        // There is no file. This phone writes the first one itself,
        // so it needs its own key to write it with.
        val key = SyncKey.generate()
        // The recovery code is returned only once the key is saved. If saving fails, the generated
        // key is dropped.
        try {
            keys.save(key)
        } catch (error: Exception) {
            return ServerSyncSetup.Failed(error.message ?: "")
        }
        return ServerSyncSetup.Enabled(recoveryCode = SyncRecoveryCode.encode(key))
    }

    /** Use a recovery code someone else gave us, and prove it opens the file. */
    suspend fun accept(recoveryCode: String): ServerSyncSetup {
        // A null key always comes with a problem, and checkNotNull throws if it does not.
        val (key, problem) = SyncRecoveryCode.decode(recoveryCode)
        if (key == null) {
            return ServerSyncSetup.Failed(
                SyncServerText.recoveryCodeProblem(checkNotNull(problem)),
            )
        }
        return try {
            // Check before storing: a key that cannot open the file is never stored.
            val blob = server.fetch()
            // With no file on the server there is nothing to check against, so the key is stored
            // unchecked.
            blob.ciphertext?.let { ciphertext ->
                val opened = withContext(Dispatchers.Default) { SyncEnvelope.open(ciphertext, key) }
                // Only these two errors stop the save. Any other outcome, including a file that
                // opened, goes on to store the key.
                when (opened.second) {
                    SyncCryptoError.CANNOT_OPEN ->
                        return ServerSyncSetup.Failed(SyncServerText.wrongCode)
                    SyncCryptoError.UNSUPPORTED_VERSION ->
                        return ServerSyncSetup.Failed(SyncServerText.unsupportedVersion)
                    else -> Unit
                }
            }
            keys.save(key)
            // The code was typed in here, so it is not handed back.
            ServerSyncSetup.Enabled(recoveryCode = null)
        } catch (error: SyncServerException.SignedOut) {
            ServerSyncSetup.SignedOut(error.message ?: "")
        } catch (error: SyncServerException) {
            ServerSyncSetup.Failed(error.message ?: "")
        } catch (error: IOException) {
            ServerSyncSetup.Failed(error.message ?: "")
        } catch (error: Exception) {
            ServerSyncSetup.Failed(error.message ?: "")
        }
    }

    /** Delete this data on the server. */
    suspend fun deleteServerData() {
        // Deletion also yields a revision, so a write after it is not refused.
        setRevision(server.delete())
    }

    private fun currentRevision(): Int? = synchronized(lock) { knownRevision }

    private fun setRevision(value: Int) = synchronized(lock) { knownRevision = value }

    private fun forgetRevision() = synchronized(lock) { knownRevision = null }

    /** Forget the key locally and any remembered document revision. */
    fun forgetKey() {
        keys.remove()
        forgetRevision()
    }
}
