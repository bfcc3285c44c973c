package com.obvato.phone.data

import android.content.Context
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Values kept under string ids in one file, sealed with a key held in the Android keystore.
 * The file is opened once and then served from memory. A file that no longer opens is kept
 * aside as [damagedCopy] and reads as empty; a keystore that can't be used throws
 * [VaultUnavailableException].
 */
open class KeystoreVault<T>(context: Context, name: String, serializer: KSerializer<T>) {
    private val file = File(context.filesDir, "Contour/$name.vault")
    private val key = KeystoreKey("contour-$name")
    private val serializer = MapSerializer(String.serializer(), serializer)
    private val lock = Any()
    private var values: Map<String, T>? = null

    /** Name of the copy kept of a vault file that failed to open, or null. */
    var damagedCopy: String? = null
        private set

    /** Opens the keystore and the file ahead of the first read; a failure shows again on that read. */
    fun warmUp() {
        runCatching { entries() }
    }

    /** Null when there is nothing stored under [id], or when the vault can't be used. */
    fun read(id: String): T? = runCatching { readStrict(id) }.getOrNull()

    /** Null when there is nothing stored under [id]; throws when the vault can't be used. */
    fun readStrict(id: String): T? = entries()[id]

    fun write(id: String, value: T) = synchronized(lock) { replaceAll(entries() + (id to value)) }

    fun delete(id: String) = synchronized(lock) { if (id in entries()) replaceAll(entries() - id) }

    fun entries(): Map<String, T> = synchronized(lock) { values ?: open().also { values = it } }

    /** Writes exactly [entries]: whatever is left out is no longer stored. */
    fun replaceAll(entries: Map<String, T>) = synchronized(lock) {
        writeAtomically(file, key.seal(storeJson.encodeToString(serializer, entries).toByteArray()))
        values = entries.toMap()
    }

    private fun open(): Map<String, T> {
        if (!file.exists()) return emptyMap()
        return try {
            storeJson.decodeFromString(serializer, key.open(file.readBytes()).toString(Charsets.UTF_8))
        } catch (e: VaultUnavailableException) {
            throw e
        } catch (e: Exception) {
            // The next write replaces the file; the copy keeps what could not be opened.
            damagedCopy = keepDamagedCopy(file)
            emptyMap()
        }
    }
}
