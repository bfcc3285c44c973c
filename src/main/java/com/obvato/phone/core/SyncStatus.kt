package com.obvato.phone.core

import java.util.UUID

/** The sync phase together with per-item sync badges. */
data class SyncStatus(
    val phase: SyncPhase,
    /** Per-item sync markers, keyed by id. */
    val badges: Map<UUID, SyncBadge> = emptyMap()
) {
    /** The status line for the current phase at [now]. */
    fun line(now: Long): String = SyncText.line(phase, now)

    companion object {
        // Off phase with no badges; every field is read-only, so one instance is shared.
        val OFF = SyncStatus(phase = SyncPhase.Off)
    }
}
