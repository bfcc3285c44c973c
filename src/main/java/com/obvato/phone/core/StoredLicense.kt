package com.obvato.phone.core

import kotlinx.serialization.Serializable

/** Stored license state: the token, revoked entries and the clock readings. */
@Serializable
data class StoredLicense(
    val token: String? = null,
    val revoked: List<String> = emptyList(),
    val clock: Clock = Clock(),
) {
    /**
     * Both readings default to null, meaning no clock value has been recorded yet.
     */
    @Serializable
    data class Clock(
        val lastSeen: Long? = null,
        val newestIssued: Long? = null,
    )
}
