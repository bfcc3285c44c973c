/*
 * Three plain constants for a sync state, carrying no data or behaviour.
 */
package com.obvato.phone.core

enum class SyncBadge {
    SYNCED,
    PENDING,
    BLOCKED,
}
