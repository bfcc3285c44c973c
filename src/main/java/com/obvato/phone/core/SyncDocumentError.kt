/*
 * Names the one failure a sync document read can report: unreadable.
 */
package com.obvato.phone.core

enum class SyncDocumentError {
    UNREADABLE,
}
