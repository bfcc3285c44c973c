package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/** §14. Finish — networks the code adds to direct routing. */
@Composable
fun ColumnScope.wizardContentSection14(state: ExitWizardState) {
    NoteText(
        tr(
            "Из кода придут сети: %s",
            state.directAdditions.joinToString(", "),
        ),
    )
}
