/*
 * Holds an editor's exit draft and script-visibility flag in Compose state, so reads are observed.
 * Assigning either through draft or showScript stores the value first, then calls changed.
 */
package com.obvato.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.ui.VpsSetupRunner
import java.util.UUID

class EditorSetup(
    initial: ExitDraft,
    val directAdditions: List<String>,
    openScript: Boolean,
    val runner: VpsSetupRunner,
    private val changed: () -> Unit,
) {
    /**
     * Captured once from the initial draft's profile and never updated by later drafts.
     */
    val exitId: UUID = initial.profile.id

    private var current by mutableStateOf(initial)
    private var scriptOpen by mutableStateOf(openScript)

    var draft: ExitDraft
        get() = current
        set(value) {
            current = value
            changed()
        }

    var showScript: Boolean
        get() = scriptOpen
        set(value) {
            scriptOpen = value
            changed()
        }
}
