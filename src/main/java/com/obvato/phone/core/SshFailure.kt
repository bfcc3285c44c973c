package com.obvato.phone.core

/** Why a command failed. */
sealed interface SshFailure {
    /** Could not reach the host / open the session. */
    data class Connect(val reason: String) : SshFailure

    /** The host key did not match the expected fingerprint. */
    data class HostKeyChanged(val expected: String, val received: String) : SshFailure

    /** Authentication was rejected. */
    data object Authentication : SshFailure

    /** A timeout elapsed. */
    data object Timeout : SshFailure

    /** The command channel failed. */
    data class Channel(val reason: String) : SshFailure

    /** Cancelled by the user. */
    data object Cancelled : SshFailure
}
