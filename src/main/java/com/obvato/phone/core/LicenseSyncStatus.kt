/*
 * License sync progress: idle, checking, succeeded at a time, or failed with a message.
 */
package com.obvato.phone.core

sealed interface LicenseSyncStatus {
    data object Idle : LicenseSyncStatus
    data object Checking : LicenseSyncStatus
    data class Ok(val at: Long) : LicenseSyncStatus
    data class Failed(val message: String) : LicenseSyncStatus
}
