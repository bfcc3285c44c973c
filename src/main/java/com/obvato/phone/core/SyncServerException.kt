/*
 * Defines a closed set of sync server failures whose exception message is the text shown to the
 * user. Conflict, TooLarge and RateLimited take fixed text from SyncServerText, and the rest carry
 * text supplied by the thrower.
 */
package com.obvato.phone.core

/** Failures of the sync server path, each carrying a user-facing message. */
sealed class SyncServerException(message: String) : Exception(message) {
    /**
     * Also keeps the revision number that came with the conflict.
     */
    class Conflict(val revision: Int) :
        SyncServerException(SyncServerText.conflict)

    class TooLarge : SyncServerException(SyncServerText.tooLarge)

    class RateLimited : SyncServerException(SyncServerText.rateLimited)

    class SignedOut(text: String) : SyncServerException(text)

    class Server(text: String) : SyncServerException(text)

    class Rejected(text: String) : SyncServerException(text)

    class Network(text: String) : SyncServerException(text)
}
