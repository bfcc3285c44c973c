package com.obvato.phone.data

import com.obvato.phone.core.GatewaySlotTicket
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The device's gateway slot tickets, one per profile, persisted to a JSON file.
 *
 * A missing or corrupt file loads as "no tickets" rather than throwing, entries
 * whose key isn't a valid profile id are skipped, and a failed write is swallowed.
 */
class GatewaySlotTicketStore(private val file: File) {

    private val lock = Any()
    private val serializer = MapSerializer(String.serializer(), GatewaySlotTicket.serializer())

    /** The stored tickets, keyed by profile id. */
    fun load(): Map<UUID, GatewaySlotTicket> = synchronized(lock) {
        if (!file.exists()) return emptyMap()
        val stored = runCatching {
            storeJson.decodeFromString(serializer, file.readText())
        }.getOrNull() ?: return emptyMap()
        // Keys are stored as strings. A key that isn't a UUID drops only that entry, not the whole
        // map.
        stored.mapNotNull { (key, ticket) ->
            runCatching { UUID.fromString(key) }.getOrNull()?.let { it to ticket }
        }.toMap()
    }

    fun save(tickets: Map<UUID, GatewaySlotTicket>) = synchronized(lock) {
        // A failed encode or write is swallowed, so callers can't tell whether the tickets were
        // persisted.
        runCatching {
            // Save writes the whole given map, so any ticket left out of it is no longer stored.
            val keyed = tickets.mapKeys { (id, _) -> id.toString() }
            writeAtomically(file, storeJson.encodeToString(serializer, keyed))
        }
    }
}
