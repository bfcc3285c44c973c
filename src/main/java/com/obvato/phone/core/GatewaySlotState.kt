package com.obvato.phone.core

/**
 * One gateway slot as the site reports it to device [you]: who holds it and
 * the pause another device set on it.
 */
data class GatewaySlotState(
    val slot: String,
    val you: String,
    val holder: Holder?,
    val pause: Pause?,
) {
    /** [since] is in seconds since the epoch, [seenAgo] in seconds. */
    data class Holder(
        val device: String,
        val name: String,
        val since: Long?,
        val seenAgo: Int?,
        val alive: Boolean,
    )

    /** Set by device [by]; [remaining] seconds, or null without a term. */
    data class Pause(
        val by: String?,
        val byName: String,
        val remaining: Int?,
        val manual: Boolean,
    )

    val heldByMe: Boolean get() = holder?.device == you

    /** The device holding the slot instead of this one, or null. */
    val otherHolder: Holder? get() = holder?.takeIf { it.device != you }

    /**
     * The pause this device's engine keeps at [nowMs]: the terms another device set, or,
     * without them, while another device holds the slot; null when the slot is free or ours.
     */
    fun enginePause(nowMs: Long): GatewayPause? {
        val terms = pause?.takeIf { it.by != you }
        val other = otherHolder
        if (terms == null && other == null) return null
        return GatewayPause.of(
            holder = terms?.byName?.ifEmpty { null } ?: other?.name,
            untilMs = terms?.remaining?.let { nowMs + it * 1000L },
            manual = terms?.manual == true,
        )
    }
}
