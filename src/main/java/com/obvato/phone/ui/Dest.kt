/*
 * Names each screen the app can show as a value of the sealed Dest type, carrying any input a
 * screen needs as data-class fields, so destinations with equal arguments compare equal;
 * EntriesSource picks the direct set an entries screen reads.
 */
package com.obvato.phone.ui

import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.InternalProfile
import java.util.UUID

sealed interface Dest {
    data object Chooser : Dest
    data object Wizard : Dest
    data object DirectList : Dest
    /**
     * The group defaults to null, so callers may pass only a source.
     */
    data class DirectEntries(val source: EntriesSource, val group: EntryGroup? = null) : Dest
    data object Language : Dest
    data object License : Dest
    data object Diagnostics : Dest
    data class ExitDetail(val id: UUID) : Dest
    data object Sync : Dest
    /**
     * Only the draft is required; additions default to an empty list and openScript to false.
     */
    data class Editor(
        val draft: ExitDraft,
        val directAdditions: List<String> = emptyList(),
        val openScript: Boolean = false,
    ) : Dest
    data object InternalWizard : Dest
    data class InternalDetail(val id: UUID) : Dest
    data class InternalEditor(val profile: InternalProfile, val isNew: Boolean) : Dest
}

/** The direct set a [Dest.DirectEntries] screen shows: a catalog set or one of the user's own sets. */
sealed interface EntriesSource {
    data class Catalog(val id: String) : EntriesSource
    data class Own(val id: UUID) : EntriesSource
}
