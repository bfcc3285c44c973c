package com.obvato.phone

import com.obvato.phone.core.ExitDraft

/**
 * A manual-setup flow that can be left mid-way and resumed later.
 */
sealed interface ResumableSetup {
    /**
     * Holds the editor's state so setup resumes where it stopped.
     */
    class Editor(val draft: ExitDraft, val directAdditions: List<String>, val openScript: Boolean) : ResumableSetup
    data object Wizard : ResumableSetup
}
