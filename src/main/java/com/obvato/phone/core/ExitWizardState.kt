package com.obvato.phone.core

/**
 * The exit-server wizard as a pure state machine: navigation and
 * validation logic kept framework-free, so every decision about where
 * you are or whether you can move on is made here.
 */
data class ExitWizardState(
    val draft: ExitDraft,
    val route: ExitWizardRoute = ExitWizardRoute.UNDECIDED,
    val step: ExitWizardStep = ExitWizardStep.START,
    /** Whether the last move went forward or back. */
    val movingForward: Boolean = true,
    val issues: List<ValidationIssue> = emptyList(),
    /** A save error that isn't about any one field on the current step. */
    val failure: String? = null,
    val connectNow: Boolean = true,
    val importError: String? = null,
    val importedWithoutKey: Boolean = false,
    val directAdditions: List<String> = emptyList(),
    /** Whether the VPS helper script has finished; required to move past VPS_RUN. */
    val scriptFinished: Boolean = false,
) {
    /** Steps in effect for the current route, in order. */
    val steps: List<ExitWizardStep>
        get() = when (route) {
            // Only START applies here, so stepNumber is null and stepTotal is 0 until a route is
            // picked.
            ExitWizardRoute.UNDECIDED -> listOf(ExitWizardStep.START)
            ExitWizardRoute.VPS -> listOf(
                ExitWizardStep.START,
                ExitWizardStep.VPS_HAVE,
                ExitWizardStep.VPS_SERVER,
                ExitWizardStep.VPS_RUN,
                ExitWizardStep.NAME_COUNTRY,
                ExitWizardStep.REVIEW,
            )
            ExitWizardRoute.MANUAL -> listOf(
                ExitWizardStep.START,
                ExitWizardStep.SERVER,
                ExitWizardStep.CLIENT_KEY,
                ExitWizardStep.TUNNEL,
                ExitWizardStep.NAME_COUNTRY,
                ExitWizardStep.REVIEW,
            )
            ExitWizardRoute.IMPORTED -> listOf(
                ExitWizardStep.START,
                ExitWizardStep.NAME_COUNTRY,
                ExitWizardStep.REVIEW,
            )
        }

    /** Position among the steps after START, VPS_GUIDE counting as VPS_HAVE; null on START. */
    val stepNumber: Int?
        get() {
            // VPS_GUIDE is in no route's list, so it borrows VPS_HAVE's number. On VPS, VPS_SERVER
            // is index 2, giving "2 of 5".
            val position = steps.indexOf(
                if (step == ExitWizardStep.VPS_GUIDE) ExitWizardStep.VPS_HAVE else step,
            )
            // Zero (START) and -1 (a step outside this route) both give null.
            return if (position > 0) position else null
        }

    /**
     * START is not counted. VPS has 6 - 1 = 5 steps, IMPORTED has 3 - 1 = 2, and UNDECIDED has 0.
     */
    val stepTotal: Int get() = steps.size - 1

    val hasInput: Boolean get() = route != ExitWizardRoute.UNDECIDED

    /** Host from the entered server address, trimmed. */
    val serverHost: String get() = draft.profile.endpointHost.trim()

    fun errors(vararg fields: FormField): List<String> = issues.messages(*fields)

    // ---- navigation --------------------------------------------------

    fun chooseManual(): ExitWizardState = go(copy(route = ExitWizardRoute.MANUAL), ExitWizardStep.SERVER)

    fun chooseVps(): ExitWizardState = go(copy(route = ExitWizardRoute.VPS), ExitWizardStep.VPS_HAVE)

    /** Switches to the VPS route at the server-address step. */
    fun switchToVps(): ExitWizardState =
        go(copy(route = ExitWizardRoute.VPS, scriptFinished = false), ExitWizardStep.VPS_SERVER)

    /** Parses pasted text; a rejection stays on the current step with [importError] set. */
    fun importText(text: String, generateKey: () -> String): ExitWizardState = try {
        val result = ExitImport.parse(text)
        go(
            copy(
                route = ExitWizardRoute.IMPORTED,
                draft = result.makeDraft(generateKey = generateKey),
                importError = null,
                importedWithoutKey = result.clientPrivateKey == null,
                directAdditions = result.excludedRoutes,
            ),
            ExitWizardStep.NAME_COUNTRY,
        )
    } catch (e: ExitImport.ParseException) {
        // A rejected import changes only importError; route, step and draft keep their values.
        copy(importError = e.message)
    }

    fun go(to: ExitWizardStep): ExitWizardState = go(this, to)

    /**
     * Always marks the move as forward, even when jumping to an earlier step; issues are left as
     * they are.
     */
    private fun go(base: ExitWizardState, to: ExitWizardStep): ExitWizardState =
        base.copy(step = to, movingForward = true)

    // ---- movement -----------------------------------------------------

    fun advance(otherNames: List<String>): ExitWizardState {
        // Only errors for fields shown on this step block the move; errors on later steps wait
        // until those steps.
        val errors = draft.validate(otherNames).filter { it.field in step.fields }
        // VPS_RUN shows no fields, so this gate message is filed under ENDPOINT_HOST.
        if (step == ExitWizardStep.VPS_RUN && !scriptFinished) {
            val gate = ValidationIssue(FormField.ENDPOINT_HOST, tr("Сначала настройте сервер"))
            return afterAdvanceCheck(issues = errors + gate)
        }
        return afterAdvanceCheck(issues = errors)
    }

    private fun afterAdvanceCheck(issues: List<ValidationIssue>): ExitWizardState {
        val list = steps
        val position = list.indexOf(step)
        // REVIEW never advances, and a step not in the list (-1), such as VPS_GUIDE, stays put
        // even with no issues.
        if (issues.isEmpty() && step != ExitWizardStep.REVIEW && position >= 0 && position + 1 < list.size) {
            return copy(
                step = list[position + 1],
                movingForward = true,
                issues = emptyList(),
                failure = null,
            )
        }
        return copy(issues = issues, failure = null)
    }

    fun back(): ExitWizardState {
        val base = copy(movingForward = false, issues = emptyList(), failure = null)
        // VPS_GUIDE is not part of [steps]; Back returns to the VPS_HAVE choice.
        if (step == ExitWizardStep.VPS_GUIDE) {
            return base.copy(step = ExitWizardStep.VPS_HAVE)
        }
        val list = steps
        val position = list.indexOf(step)
        // On START, or on a step outside the route, this only clears errors and marks the move as
        // backward.
        if (position <= 0) return base
        val target = list[position - 1]
        // Going back to START resets the route, so steps shrinks to START alone; the draft is
        // kept.
        return base.copy(
            step = target,
            route = if (target == ExitWizardStep.START) ExitWizardRoute.UNDECIDED else route,
        )
    }

    /**
     * Apply errors from saving: jump back to the first step carrying a
     * field error, or surface [failure] when no draft field is at fault.
     */
    fun applyOutcome(issues: List<ValidationIssue>?, failure: String?): ExitWizardState {
        if (issues != null) {
            // Steps are checked in route order, so the earliest step showing a faulty field wins.
            val target = steps.firstOrNull { step -> issues.any { it.field in step.fields } }
            return if (target != null) {
                copy(step = target, movingForward = false, issues = issues, failure = null)
            } else {
                // No step shows these fields, so their messages become the failure text, one per
                // line.
                copy(issues = issues, failure = issues.joinToString("\n") { it.message })
            }
        }
        // With no issues, only failure is replaced; a null failure clears it.
        return copy(failure = failure)
    }

    /**
     * Any edit clears field issues but keeps failure.
     */
    fun update(transform: (ExitDraft) -> ExitDraft): ExitWizardState =
        copy(draft = transform(draft), issues = emptyList())

    companion object {
        fun new(generateKey: () -> String): ExitWizardState =
            ExitWizardState(draft = ExitDraft.new(generateKey()))
    }
}
