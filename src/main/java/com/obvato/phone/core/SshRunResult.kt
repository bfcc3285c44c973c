package com.obvato.phone.core

/** Outcome of an SSH run: the remote exit status when it completed, or a [failure]. */
class SshRunResult(
    val exitStatus: Int?,
    val failure: SshFailure?,
    val output: String,
    val hostKeyFingerprint: String?,
) {
    /**
     * Needs no failure and exit status 0; a null status fails.
     */
    val succeeded: Boolean get() = failure == null && exitStatus == 0
}
