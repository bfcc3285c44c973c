package com.obvato.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.ValidationIssue
import com.obvato.phone.core.tr

/**
 * Save action for the exit editor's top bar. It forwards the editor state and its holders to
 * exitEditorSave.
 */
@Composable
internal fun RowScope.ExitEditorSaveButton(
    model: AppModel,
    setup: EditorSetup,
    back: () -> Unit,
    failure: MutableState<String>,
    issues: MutableState<List<ValidationIssue>>,
) {
    TextButton({ exitEditorSave(model, setup, back, failure, issues) }) { Text(tr("Сохранить")) }
}
