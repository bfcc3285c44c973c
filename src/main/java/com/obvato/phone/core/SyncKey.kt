package com.obvato.phone.core

import java.security.SecureRandom

/**
 * A 256-bit sync key. Two keys are equal when they hold the same bytes.
 */
class SyncKey(val bytes: ByteArray) {
    init {
        // Throws IllegalArgumentException unless exactly 32 bytes are given.
        require(bytes.size == BYTE_COUNT)
    }

    /**
     * ByteArray equality compares identity, so equality and hashing go by content to let equal
     * keys match.
     */
    override fun equals(other: Any?) = other is SyncKey && other.bytes.contentEquals(bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        const val BYTE_COUNT = 32

        fun generate(): SyncKey = SyncKey(ByteArray(BYTE_COUNT).also { SecureRandom().nextBytes(it) })
    }
}
