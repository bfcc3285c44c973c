package com.obvato.phone.core

import java.util.UUID

import kotlinx.serialization.Serializable

/** A named, reusable block of Direct entries with an on/off state. */
@Serializable
data class OwnDirectSet(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val enabled: Boolean = true,
    val entries: List<DirectEntry> = emptyList(),
) {
    /**
     * Fixed id keeps the legacy set's identity stable across loads, unlike the random default.
     */
    companion object {
        /** Fixed id of the legacy set. */
        val LEGACY_ID: UUID = UUID.fromString("6D6F6972-2D7A-4170-8973-6B6900000001")
    }
}
