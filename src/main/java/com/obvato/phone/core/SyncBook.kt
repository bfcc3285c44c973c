package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The sync book: which exits and profiles take part in sync, the per-item [stamps], and any
 * pending [conflicts]. Ids are kept in uppercase form, so one id means exactly one item.
 */
@Serializable
data class SyncBook(
    val enabled: Boolean = false,
    /** Set once a first agreement has been made, so an empty selection differs from an unchosen one. */
    val started: Boolean = false,
    val lastAgreedAt: Long? = null,
    val exits: List<String> = emptyList(),
    /** Profile ids taking part in the sync, uppercase like [exits]. */
    val profiles: List<String> = emptyList(),
    val stamps: Map<String, SyncStamp> = emptyMap(),
    /** The direct-connect stamp. */
    val directStamp: SyncStamp? = null,
    val conflicts: Map<String, String> = emptyMap(),
    /** The direct-connect pending conflict. */
    val directConflict: String? = null,
    val serverAgreed: Boolean = false,
) {
    fun syncsExit(id: UUID): Boolean {
        // UUID.toString() gives lowercase hex while stored ids are uppercase, so without this the
        // lookup would never match.
        val key = id.toString().uppercase()
        return key in exits
    }

    /**
     * Returns a changed copy. Stamps and conflicts for the id stay as they are.
     */
    fun withExit(id: UUID, synced: Boolean): SyncBook {
        val key = id.toString().uppercase()
        // Dropping the key before appending keeps each id at most once. Re-syncing an id moves it
        // to the end, and unsyncing an id that is absent leaves the list as it was.
        val next = if (synced) (exits.filter { it != key } + key) else exits.filter { it != key }
        return copy(exits = next)
    }

    fun syncsProfile(id: UUID): Boolean = id.toString().uppercase() in profiles

    fun withProfile(id: UUID, synced: Boolean): SyncBook {
        val key = id.toString().uppercase()
        // Same rule as exits: at most one entry per id, with the newest selection last.
        val next = if (synced) (profiles.filter { it != key } + key) else profiles.filter { it != key }
        return copy(profiles = next)
    }

    /**
     * The book a first agreement produces. A book not yet [started] takes [exitIds] and
     * [profileIds] as its starting selection; a book already started keeps its lists.
     */
    fun enabling(exitIds: List<UUID>, profileIds: List<UUID> = emptyList()): SyncBook = copy(
        enabled = true,
        started = true,
        exits = if (started) exits else exitIds.map { it.toString().uppercase() },
        profiles = if (started) profiles else profileIds.map { it.toString().uppercase() },
    )
}
