package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One exit's last-synced state, for the three-way merge.
 *
 * A tombstone is a record with [deleted] set.
 */
@Serializable
data class SyncExitRecord(
    /** The exit's stable identity. */
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val revision: Int,
    @Serializable(with = IsoSecondsSerializer::class)
    val modifiedAt: Long,
    val deleted: Boolean = false,
    val computer: String = "",
    val profile: ExitProfile? = null,
    val presharedKey: String? = null,
) {
    /** The record as published, with the profile's per-computer setting blanked. */
    fun shared(): SyncExitRecord =
        copy(profile = profile?.copy(tunnelAddress = ""))

    /** A deleted record fingerprints as its tombstone, whatever fields decoding left behind. */
    val fingerprint: String
        get() = if (deleted) {
            "deleted"
        } else {
            // A record with no profile fingerprints like a default profile for its id, and a
            // missing preshared key like an empty one, so those pairs compare equal.
            SyncFingerprint.exit(profile ?: ExitProfile(id), presharedKey ?: "")
        }
}
