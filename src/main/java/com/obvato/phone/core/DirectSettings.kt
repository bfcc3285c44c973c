package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable

/** Settings for direct routing. */
@Serializable
data class DirectSettings(
    /** free-text labels, keyed by the value they describe */
    val comments: Map<String, String> = emptyMap(),
    /** sets owned by the user */
    val ownSets: List<OwnDirectSet> = emptyList(),
    /** ids of the catalog sets that are currently enabled */
    val enabledCatalogSets: List<String> = emptyList(),
    /** the cached catalog, if any */
    val catalog: CachedCatalog? = null,
) {
    /**
     * Data class equality compares every field, so any non-empty map, list or cached catalog makes
     * this false.
     */
    val isDefault: Boolean get() = this == DirectSettings()

    /**
     * A value without a label yields an empty string, never null.
     */
    fun comment(value: String): String = comments[value] ?: ""

    /** Whether another own set already uses this name (case and surrounding whitespace ignored). */
    fun nameIsTaken(name: String, except: UUID?): Boolean {
        val wanted = name.trim().lowercase()
        // Pass the id of the set being renamed as except so it doesn't clash with itself; null
        // checks every set.
        return ownSets.any { it.id != except && it.name.trim().lowercase() == wanted }
    }
}
