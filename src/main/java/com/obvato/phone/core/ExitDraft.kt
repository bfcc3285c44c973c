package com.obvato.phone.core

/**
 * The editor draft for one exit: the non-secret profile being edited and its
 * private key, bound together so validation always sees both the keys and the
 * profile.
 */
data class ExitDraft(
    val profile: ExitProfile,
    val privateKey: String,
    /** Optional preshared key. */
    val presharedKey: String = "",
    val dnsText: String = profile.dnsServers.joinToString(", "),
    val isNew: Boolean = false,
    val synced: Boolean = false,
) {
    /** The profile as the editor would persist it: normalized, with DNS split from [dnsText]. */
    val assembledProfile: ExitProfile
        get() = Validator.normalized(profile.copy(dnsServers = Validator.splitEntries(dnsText)))

    /** The secrets as the editor would persist them: each key trimmed. */
    val assembledSecrets: ExitSecrets
        get() = ExitSecrets(privateKey = privateKey.trim(), presharedKey = presharedKey.trim())

    /** The full issue list from one validation pass. */
    fun validate(otherNames: List<String>): List<ValidationIssue> =
        Validator.validate(assembledProfile, assembledSecrets, otherNames)

    /** `true` for an existing exit whose private key is blank. */
    val lacksOwnKey: Boolean
        get() = !isNew && privateKey.isBlank()

    /**
     * Because new() sets isNew, lacksOwnKey stays false for a fresh draft even when its private
     * key is blank; that key still reaches validation, trimmed, through assembledSecrets. Drafts
     * built any other way default isNew and synced to false.
     */
    companion object {
        /** A fresh exit draft with the given private key, marked new and synced. */
        fun new(privateKey: String): ExitDraft =
            ExitDraft(profile = ExitProfile(), privateKey = privateKey, isNew = true, synced = true)
    }
}
