/*
 * Shows one error message as note text in the brand error colour.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** A coloured error line. */
@Composable
fun ColumnScope.WizardFailureNote(text: String) {
    NoteText(text, color = Brand.error)
}
