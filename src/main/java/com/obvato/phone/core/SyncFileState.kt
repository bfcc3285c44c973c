package com.obvato.phone.core

/** What is known about one synced file. */
sealed interface SyncFileState {
    /** No file was found. */
    data object Missing : SyncFileState

    /** Not signed in. */
    data object SignedOut : SyncFileState

    /** The file could not be fetched; [text] describes why. */
    data class Offline(val text: String) : SyncFileState

    /** Encrypted, and this device has no key for it. */
    data object NeedsKey : SyncFileState

    /** Encrypted, and not under this profile's key. */
    data object WrongKey : SyncFileState

    /** The file could not be read. */
    data object Unreadable : SyncFileState

    /** The file was erased. */
    data object Erased : SyncFileState

    /** A document that was read. */
    class Document(val document: SyncDocument) : SyncFileState
}
