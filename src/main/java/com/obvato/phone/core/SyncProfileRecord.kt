/*
 * Serializable record of one profile's sync state, with its UUID and time fields written through
 * custom serializers.
 */
package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable

/** One synced profile. */
@Serializable
data class SyncProfileRecord(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val revision: Int,
    @Serializable(with = IsoSecondsSerializer::class)
    val modifiedAt: Long,
    val deleted: Boolean = false,
    val computer: String = "",
    val profile: InternalProfile? = null,
    val password: String? = null,
) {
    /**
     * Recomputed on each read. Every deleted record gets the same fixed value. Otherwise a null
     * profile becomes a blank one with this id, and a null password becomes empty, before
     * fingerprinting.
     */
    val fingerprint: String
        get() = if (deleted) "deleted"
            else SyncFingerprint.profile(
                ProfileValidator.normalized(profile ?: InternalProfile(id = id)),
                password ?: "",
            )
}
