/*
 * Serializable catalog record with a revision, an ISO-serialized update time and a DirectEntry
 * list; name and description come in a base form plus an optional English form.
 */
package com.obvato.phone.core

import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class CatalogSet(
    val id: String,
    val revision: Int = 1,
    @Serializable(IsoDateSerializer::class)
    val updatedAt: Date = Date(0),
    val name: String,
    val nameEn: String = "",
    val description: String = "",
    val descriptionEn: String = "",
    val entries: List<DirectEntry> = emptyList(),
) {
    /**
     * Uses nameEn only for a non-RU language when it is non-empty; summary makes the same choice.
     */
    fun title(language: AppLanguage = L10n.current): String {
        return if (language == AppLanguage.RU || nameEn.isEmpty()) name else nameEn
    }

    fun summary(language: AppLanguage = L10n.current): String {
        return if (language == AppLanguage.RU || descriptionEn.isEmpty()) description else descriptionEn
    }
}
