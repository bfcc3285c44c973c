package com.obvato.phone.core

/**
 * What the sync server returns for a key.
 */
class SyncServerBlob(
    val revision: Int,
    /** Encrypted container. */
    val ciphertext: ByteArray? = null,
    /** Server update time, if known. */
    val updatedAt: Long? = null,
    /** Id of the device that last pushed, if known. */
    val device: String? = null,
)
