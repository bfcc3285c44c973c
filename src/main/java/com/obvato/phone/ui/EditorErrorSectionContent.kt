package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Shows one error text in the error colour.
 */
@Composable
internal fun ColumnScope.EditorErrorSectionContent(text: String) {
    NoteText(text, Brand.error)
}
