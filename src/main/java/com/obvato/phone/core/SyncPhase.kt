/*
 * Reports how a sync run stands: fixed states are singletons, while an agreement time, conflict
 * text or offline text is carried as data.
 */
package com.obvato.phone.core

sealed interface SyncPhase {
    data object Off : SyncPhase

    data object SignedOut : SyncPhase

    data object NeedsKey : SyncPhase

    data object WrongKey : SyncPhase

    data object Unreadable : SyncPhase

    data object WaitingUpload : SyncPhase

    data class Agreed(val at: Long) : SyncPhase

    data class Conflict(val text: String) : SyncPhase

    data class Offline(val text: String) : SyncPhase
}
