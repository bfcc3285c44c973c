package com.obvato.phone.core

/**
 * Moves the encrypted sync blob to and from the site.
 */
interface SyncServerTransport {

    /**
     * The site's current blob.
     *
     * @throws SyncServerException on any transport, server or parsing problem.
     */
    @Throws(SyncServerException::class)
    suspend fun fetch(): SyncServerBlob

    /**
     * Writes [ciphertext] provided the site is still at [ifRevision]. Returns the revision
     * the site settled on.
     *
     * @throws SyncServerException on Conflict, TooLarge, RateLimited or any transport problem.
     */
    @Throws(SyncServerException::class)
    suspend fun put(ciphertext: ByteArray, ifRevision: Int): Int

    /**
     * Removes the site's sync data.
     *
     * @throws SyncServerException.Server on a server problem.
     */
    @Throws(SyncServerException.Server::class)
    suspend fun delete(): Int
}
