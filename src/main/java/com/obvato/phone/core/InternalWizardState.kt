package com.obvato.phone.core

import com.obvato.phone.forti.CertificateCheck

/**
 * Immutable state of the internal-gateway setup wizard.
 *
 * The form is free of any Android type; the screen renders this object.
 */
data class InternalWizardState(
    val profile: InternalProfile = InternalProfile(),
    val password: String = "",
    val addressesText: String = "",
    val domainsText: String = "",
    val certificatesText: String = "",
    val synced: Boolean = false,
    val step: InternalWizardStep = InternalWizardStep.INTRO,
    /** Which way the wizard last moved. */
    val movingForward: Boolean = true,
    val issues: List<ProfileIssue> = emptyList(),
    /** A failure that is not tied to one field. */
    val failure: String? = null,
    val connectNow: Boolean = true,
    val probe: CertificateCheck = CertificateCheck.Idle,
    val probeSkipped: Boolean = false,
    /** Where the last probe was pointed. Empty until one has been started. */
    val probeTarget: String = "",
) {
    /** Normalised profile derived from the separate editors. */
    val assembledProfile: InternalProfile
        get() = ProfileValidator.normalized(
            profile.copy(
                trustedCertificates = CertificateFingerprint.normalizedList(certificatesText),
                addresses = splitEntries(addressesText),
                domains = splitEntries(domainsText),
            ),
        )

    /** True once anything has been entered or the wizard has left the intro. */
    val hasInput: Boolean
        get() = step != InternalWizardStep.INTRO ||
            profile.name.isNotEmpty() ||
            profile.host.isNotEmpty() ||
            profile.username.isNotEmpty() ||
            password.isNotEmpty() ||
            addressesText.isNotEmpty() ||
            domainsText.isNotEmpty()

    fun errors(vararg fields: ProfileField): List<String> = issues.messages(*fields)

    /**
     * Attempt to leave the current step. The step is left only when none of its own fields has
     * an issue; otherwise those issues are shown.
     */
    fun advance(configuration: ContourConfiguration): InternalWizardState {
        val errors = stepIssues(configuration)
        // On REVIEW there is no next step, so advancing only clears the issues and the step stays
        // put.
        val next = InternalWizardStep.entries.getOrNull(step.ordinal + 1)
        return if (errors.isEmpty() && next != null) {
            copy(step = next, movingForward = true, issues = emptyList(), failure = null)
        } else {
            copy(issues = errors, failure = null)
        }
    }

    fun back(): InternalWizardState {
        // On INTRO the index is -1 and the state comes back unchanged.
        val previous = InternalWizardStep.entries.getOrNull(step.ordinal - 1) ?: return this
        return copy(step = previous, movingForward = false, issues = emptyList(), failure = null)
    }

    /** Issues belonging to the fields of the current step. */
    private fun stepIssues(configuration: ContourConfiguration): List<ProfileIssue> {
        val errors = ProfileValidator.validate(assembledProfile, password, configuration)
        // The whole profile is validated, but only this step's fields are kept, so issues in later
        // steps never block moving forward.
        val ours = errors.filter { it.field in step.fields }.toMutableList()
        // The routes step also requires at least one address: without one nothing would
        // reach the tunnel.
        if (step == InternalWizardStep.ROUTES && ours.isEmpty() && assembledProfile.addresses.isEmpty()) {
            ours += ProfileIssue(
                ProfileField.ADDRESSES,
                tr("Укажите хотя бы один адрес или сеть: иначе в туннель ничего не пойдёт"),
            )
        }
        return ours
    }

    /**
     * Replace a field value after the user edited it. Any issues shown so far are dropped.
     */
    fun edited(change: InternalWizardState.() -> InternalWizardState): InternalWizardState {
        val next = change()
        // Only issues are cleared; a general failure stays until the wizard moves.
        return if (next.issues.isEmpty()) next else next.copy(issues = emptyList())
    }

    // ── Certificate probe ───────────────────────────────────────────────────────────────────

    /**
     * True when the certificate is trusted or pinned, or its check failed and the user chose
     * to skip it.
     */
    val certificateReady: Boolean
        get() = when (probe) {
            CertificateCheck.Trusted -> true
            is CertificateCheck.Unknown -> isPinned(probe.digest)
            // A failed check counts only when the user skipped it deliberately.
            is CertificateCheck.Failed -> probeSkipped
            CertificateCheck.Idle, CertificateCheck.Checking -> false
        }

    /**
     * Begin a certificate check against the current host and port.
     *
     * Unless forced, a check already started or answered for exactly this target is left alone.
     */
    fun beginProbe(force: Boolean = false): Pair<InternalWizardState, GatewayProbeRequest?> {
        val target = currentTarget
        // Target is the trimmed, lowercased host plus port, so " Gw.Lan " with port 443 gives
        // "gw.lan:443". Case or whitespace edits do not restart an answered check.
        if (!force && target == probeTarget && probe != CertificateCheck.Idle) return this to null
        // A skip belongs to the earlier check, so it is cleared and the new answer must be skipped
        // again if it fails.
        val next = copy(probe = CertificateCheck.Checking, probeSkipped = false, probeTarget = target)
        // The request carries the host as typed; only the target is normalised, and it is what
        // later matches the answer.
        return next to GatewayProbeRequest(profile.host, profile.port, target)
    }

    /**
     * Apply a probe answer. Honoured only if the target it was asked about is still the
     * current one; otherwise the answer is discarded.
     */
    fun finishProbe(result: CertificateCheck, request: GatewayProbeRequest): InternalWizardState =
        if (request.target == probeTarget) copy(probe = result) else this

    /** Pin the certificate the gateway presented. */
    fun trust(digest: String): InternalWizardState {
        val pinned = CertificateFingerprint.normalizedList(certificatesText).toMutableList()
        // The digest is added as given, while the existing entries are normalised first.
        if (digest !in pinned) pinned += digest
        // The editor text is rewritten one fingerprint per line, so the user's own layout is lost.
        return copy(certificatesText = pinned.joinToString("\n"))
    }

    /** Let the user continue although the certificate check failed. */
    fun skipProbe(): InternalWizardState = copy(probeSkipped = true)

    private val currentTarget: String get() = "${profile.host.trim().lowercase()}:${profile.port}"

    /**
     * Matches only a digest in the same form normalizedList produces.
     */
    fun isPinned(digest: String): Boolean =
        CertificateFingerprint.normalizedList(certificatesText).contains(digest)

    // ── Commit: from fields ─────────────────────────────────────────────────────────────────

    /** Show the [found] issues and send the user to the first step that owns one of them. */
    fun applyIssues(found: List<ProfileIssue>): InternalWizardState {
        // Entries are scanned in order, so the earliest step owning an issue wins.
        val firstStep = InternalWizardStep.entries.firstOrNull { step -> found.any { it.field in step.fields } }
        // Issues that no step owns are shown as a plain failure.
        val unowned = found.filter { issue -> InternalWizardStep.entries.none { issue.field in it.fields } }
        return copy(
            step = firstStep ?: step,
            movingForward = if (firstStep != null) false else movingForward,
            issues = found,
            failure = unowned.joinToString("\n") { it.message }.ifEmpty { null },
        )
    }

    /** Show a failure that is not tied to a field. */
    fun applyFailure(message: String): InternalWizardState = copy(failure = message)
}
