/*
 * Packs a direct-access list of addresses and domains, with optional extension settings, into a
 * serializable sync record. `of` builds it from current settings, keeping only comments for listed
 * entries and storing empty extensions as null. `list` rebuilds normalized entries, `apply` copies
 * the extensions onto `DirectSettings`, and `fingerprint` passes both to `SyncFingerprint.direct`.
 */
package com.obvato.phone.core

import kotlinx.serialization.Serializable

@Serializable
data class SyncDirectRecord(
    val revision: Int,
    @Serializable(with = IsoSecondsSerializer::class) val modifiedAt: Long,
    val computer: String = "",
    val addresses: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val comments: Map<String, String>? = null,
    val ownSets: List<OwnDirectSet>? = null,
    val enabledCatalogSets: List<String>? = null
) {
    /**
     * Because `of` stores empty extensions as null, this is false for a record built from settings
     * that have none.
     */
    val hasExtensions: Boolean get() = comments != null || ownSets != null || enabledCatalogSets != null

    // Trimmed, non-empty entries, normalized where they parse; unparsable ones are kept as typed.
    val list: DirectList
        get() {
            val parsedAddresses = addresses
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { IPv4Network.parse(it)?.toString() ?: it }
            val parsedDomains = domains
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { DomainName.parseUserInput(it)?.value ?: it }
            return DirectList(parsedAddresses, parsedDomains)
        }

    /**
     * Null extensions become empty, so applying a record without extensions clears the existing
     * values.
     */
    fun apply(direct: DirectSettings): DirectSettings = direct.copy(
        comments = comments ?: emptyMap(),
        ownSets = ownSets ?: emptyList(),
        enabledCatalogSets = enabledCatalogSets ?: emptyList()
    )

    /**
     * Uses the normalized list and leaves out revision, modifiedAt and computer.
     */
    val fingerprint: String
        get() = SyncFingerprint.direct(
            this.list,
            comments,
            ownSets,
            enabledCatalogSets
        )

    companion object {
        // Keeps only non-empty comments for listed entries; empty extensions are stored as null.
        fun of(
            revision: Int,
            modifiedAt: Long,
            computer: String,
            list: DirectList,
            direct: DirectSettings
        ): SyncDirectRecord {
            // Example: comments {"a.com":"x","b.com":""} with domains ["a.com"] keep only "a.com".
            val selected = (list.addresses + list.domains).toSet()
            return SyncDirectRecord(
                revision = revision,
                modifiedAt = modifiedAt,
                computer = computer,
                addresses = list.addresses,
                domains = list.domains,
                comments = direct.comments.filterKeys(selected::contains)
                    .filterValues(String::isNotEmpty)
                    .takeIf(Map<String, String>::isNotEmpty),
                ownSets = direct.ownSets.takeIf(List<OwnDirectSet>::isNotEmpty),
                enabledCatalogSets = direct.enabledCatalogSets.takeIf(List<String>::isNotEmpty)
            )
        }
    }
}
