/*
 * Renders the given text as a note in the brand error colour inside a column.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class InternalWizardNoteContent(
    private val text: String,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        NoteText(text, color = Brand.error)
    }
}
