package com.obvato.phone.core

import java.util.Date
import kotlinx.serialization.Serializable

/** Кэш каталога для одной страны: наборы, время загрузки и etag ответа. */
@Serializable
data class CachedCatalog(
    val country: String,
    val etag: String? = null,
    @Serializable(with = IsoDateSerializer::class)
    val fetchedAt: Date = Date(0L),
    val sets: List<CatalogSet> = emptyList(),
)
