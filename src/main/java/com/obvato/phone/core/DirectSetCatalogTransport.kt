package com.obvato.phone.core

/**
 * The network seam of [DirectSetCatalogSync]: fetches the raw catalog envelope
 * for a region. [DirectSetCatalogSync] treats [DirectSetCatalogException],
 * [DirectSetCatalogFailure] and [java.io.IOException] as failed attempts.
 */
interface DirectSetCatalogTransport {
    /**
     * @param etag the ETag of the cached catalog for this region, or null
     *   when there is none.
     * @return the fresh download, or null when the cached catalog is still
     *   current.
     */
    suspend fun fetch(country: String, etag: String?): CatalogReply?
}
