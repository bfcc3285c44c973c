/*
 * Shows the note text in the brand error colour, followed by an action row that calls
 * model.clearNote() to dismiss it.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obvato.phone.AppModel
import com.obvato.phone.core.tr

@Composable
internal fun ColumnScope.ConnectionsTabNoteSectionContent(text: String, model: AppModel) {
    NoteText(text, Brand.error)
    RowDivider()
    ActionRow(tr("Скрыть")) { model.clearNote() }
}
