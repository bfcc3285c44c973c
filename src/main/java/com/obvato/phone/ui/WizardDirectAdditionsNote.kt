/*
 * Renders one note from the wizard state, with the direct additions joined by ", " into one
 * translated line; an empty list fills the placeholder with nothing.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/** Finish — networks the code adds to direct routing. */
@Composable
fun ColumnScope.WizardDirectAdditionsNote(state: ExitWizardState) {
    NoteText(
        tr(
            "Из кода придут сети: %s",
            state.directAdditions.joinToString(", "),
        ),
    )
}
