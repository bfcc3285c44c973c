package com.obvato.phone.core

/** The enabled sets of the cached catalog, in catalog order. */
val ContourConfiguration.activeCatalogSets: List<CatalogSet>
    get() {
        val all = direct.catalog?.sets ?: return emptyList()
        val enabled = direct.enabledCatalogSets
        // Enabled ids that are absent from the catalog are silently skipped.
        return all.filter { it.id in enabled }
    }

val ContourConfiguration.effectiveDirectList: DirectList
    get() = DirectListComposer.compose(this)

/**
 * Folds the legacy direct list into the own set with [OwnDirectSet.LEGACY_ID],
 * creating it as "Мои записи" when missing. Returns the updated configuration
 * (legacy list and comments emptied), or null when there is nothing to fold.
 */
fun ContourConfiguration.foldingLegacyDirectList(): ContourConfiguration? {
    if (directList.isEmpty()) return null
    // Each entry takes its comment here because the comments map is cleared below.
    val legacy = (directList.addresses + directList.domains).map { DirectEntry(it, direct.comment(it)) }
    val ownSets = direct.ownSets.toMutableList()
    val index = ownSets.indexOfFirst { it.id == OwnDirectSet.LEGACY_ID }
    if (index >= 0) {
        // Only entries the set does not have yet, by exact value.
        val existing = ownSets[index].entries.mapTo(HashSet()) { it.value }
        // existing.add returns false for values already seen, so duplicates within the legacy list
        // are dropped too.
        ownSets[index] = ownSets[index].copy(entries = ownSets[index].entries + legacy.filter { existing.add(it.value) })
    } else {
        // Only one " (1)" suffix is tried, and the suffixed name is not checked again.
        val name = tr("Мои записи").let { if (direct.nameIsTaken(it, null)) "$it (1)" else it }
        ownSets += OwnDirectSet(id = OwnDirectSet.LEGACY_ID, name = name, enabled = true, entries = legacy)
    }
    // Emptying the legacy list makes a repeated call return null.
    return copy(
        directList = DirectList(),
        direct = direct.copy(ownSets = ownSets, comments = emptyMap()),
    )
}
