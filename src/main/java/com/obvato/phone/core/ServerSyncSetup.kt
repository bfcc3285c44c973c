package com.obvato.phone.core

/**
 * Result of enabling server sync (the recovery-code gate).
 */
sealed interface ServerSyncSetup {
    /** Enabled. [recoveryCode] may be null. */
    data class Enabled(val recoveryCode: String?) : ServerSyncSetup

    /** A recovery code is needed before sync can be enabled. */
    data object NeedsRecoveryCode : ServerSyncSetup

    /** Sign-in is required. */
    data class SignedOut(val text: String) : ServerSyncSetup

    /** Anything else (a server error). */
    data class Failed(val text: String) : ServerSyncSetup
}
