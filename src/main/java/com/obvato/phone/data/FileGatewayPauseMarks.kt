package com.obvato.phone.data

import com.obvato.phone.core.GatewayPauseMark
import com.obvato.phone.core.GatewayPauseMarkStore
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Persists per-profile pause marks to a small JSON file, keyed by the profile
 * id's string form. An unreadable file reads as no marks, a failed write is
 * ignored, and the file is deleted once no marks are left.
 */
class FileGatewayPauseMarks(private val file: File) : GatewayPauseMarkStore {

    private val lock = Any()
    private val serializer = MapSerializer(String.serializer(), GatewayPauseMark.serializer())

    /**
     * A missing or unparseable file reads as no marks, so the next save rewrites the file holding
     * only that one mark.
     */
    private fun read(): Map<String, GatewayPauseMark> {
        if (!file.exists()) return emptyMap()
        return runCatching {
            storeJson.decodeFromString(serializer, file.readText())
        }.getOrNull().orEmpty()
    }

    private fun write(marks: Map<String, GatewayPauseMark>) {
        runCatching {
            if (marks.isEmpty()) file.delete() else writeAtomically(file, storeJson.encodeToString(serializer, marks))
        }
    }

    override fun save(profileId: UUID, mark: GatewayPauseMark) = synchronized(lock) {
        // Read, add and write stay under one lock so concurrent saves can't drop each other's
        // marks. Saving again for the same profile replaces its mark.
        write(read() + (profileId.toString() to mark))
    }

    override fun load(profileId: UUID): GatewayPauseMark? = synchronized(lock) {
        read()[profileId.toString()]
    }

    override fun clear(profileId: UUID) = synchronized(lock) {
        val current = read()
        // Nothing is written when the profile has no mark. Removing the last mark deletes the
        // file.
        if (profileId.toString() in current) write(current - profileId.toString())
    }
}
