package com.obvato.phone

import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardRoute
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.ExitWizardStep
import java.util.UUID
import kotlinx.serialization.Serializable

/** One in-progress exit setup, as stored: a pending new exit is either the guided
 *  wizard resuming or an exit open in the editor — [route]/[step]/[showScript] say
 *  which. */
@Serializable
data class StoredExitSetup(
    val profile: ExitProfile,
    val privateKey: String,
    val presharedKey: String = "",
    val dnsText: String = "",
    val isNew: Boolean = false,
    val synced: Boolean = false,
    val directAdditions: List<String> = emptyList(),
    // Guided wizard: its resume point.
    val route: String? = null,
    val step: String? = null,
    val scriptFinished: Boolean = false,
    /** Whether the wizard connects when it finishes. */
    val connectNow: Boolean = true,
    /** The exit came from an imported profile without a key. */
    val importedWithoutKey: Boolean = false,
    // Editor-opened exit: whether the script panel was on screen.
    val showScript: Boolean = false,
) {
    val draft: ExitDraft
        get() = ExitDraft(profile, privateKey, presharedKey, dnsText, isNew, synced)

    /**
     * Names are matched as stored, so a null or unknown route falls back to UNDECIDED. The step is
     * checked against the steps of the rebuilt state, so it is picked after the state exists. A
     * step that is not valid for that state, other than VPS_GUIDE, restarts at START.
     */
    fun wizardState(): ExitWizardState = ExitWizardState(
        draft = draft,
        route = ExitWizardRoute.entries.find { it.name == route } ?: ExitWizardRoute.UNDECIDED,
        directAdditions = directAdditions,
        scriptFinished = scriptFinished,
        connectNow = connectNow,
        importedWithoutKey = importedWithoutKey,
    ).let { state -> state.copy(step = ExitWizardStep.entries.find { it.name == step }
        ?.takeIf { it in state.steps || it == ExitWizardStep.VPS_GUIDE } ?: ExitWizardStep.START) }

    companion object {
        /** Wizard store key — one per wizard, while the editor keys per exit ([editorKey]). */
        const val WIZARD = "wizard"
        /**
         * The exit id keeps each editor's entry apart from the others and from WIZARD.
         */
        fun editorKey(id: UUID) = "editor:$id"

        /**
         * Enums are kept by name, so renaming a constant makes stored setups fall back on restore.
         */
        fun of(state: ExitWizardState) = StoredExitSetup(
            profile = state.draft.profile,
            privateKey = state.draft.privateKey,
            presharedKey = state.draft.presharedKey,
            dnsText = state.draft.dnsText,
            isNew = state.draft.isNew,
            synced = state.draft.synced,
            directAdditions = state.directAdditions,
            route = state.route.name,
            step = state.step.name,
            scriptFinished = state.scriptFinished,
            connectNow = state.connectNow,
            importedWithoutKey = state.importedWithoutKey,
        )

        /**
         * Route and step stay null here, which is how an editor entry differs from a wizard one.
         */
        fun of(editor: EditorSetup) = StoredExitSetup(
            profile = editor.draft.profile,
            privateKey = editor.draft.privateKey,
            presharedKey = editor.draft.presharedKey,
            dnsText = editor.draft.dnsText,
            isNew = editor.draft.isNew,
            synced = editor.draft.synced,
            directAdditions = editor.directAdditions,
            showScript = editor.showScript,
        )
    }
}
