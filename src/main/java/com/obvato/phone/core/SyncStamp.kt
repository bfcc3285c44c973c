package com.obvato.phone.core

import kotlinx.serialization.Serializable

/**
 * The plaintext half of a sync record: revision, modification time, computer and fingerprint.
 */
@Serializable
data class SyncStamp(
    val revision: Int,
    val modifiedAt: Long,
    val computer: String,
    val fingerprint: String
)
