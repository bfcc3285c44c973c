package com.obvato.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.SaveOutcome
import com.obvato.phone.core.ValidationIssue
import com.obvato.phone.core.tr
import java.util.UUID

/** One exit: edit it, or delete it after a confirmation. */
@Composable
fun ExitDetailScreen(model: AppModel, id: UUID, stack: MutableList<Dest>) {
    val header by model.headerLines.collectAsState()
    val configuration by model.configuration.collectAsState()
    val confirmDelete = remember { mutableStateOf(false) }
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    BrandScreen(configuration.exit(id)?.displayName ?: tr("Выход"), headerLines = header, onBack = back) {
        item { ExitDetailItem(model, id, stack, confirmDelete) }
    }
    // The dialog is closed before the delete, and back() then pops this screen so it does not keep
    // showing an id that is gone.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton({
                    confirmDelete.value = false
                    model.delete(id)
                    back()
                }) { Text(tr("Удалить"), color = Brand.error) }
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text(tr("Отмена")) } },
            title = { Text(tr("Удалить выход")) },
            text = { Text(tr("Это действие нельзя отменить.")) },
        )
    }
}

/** The exit's editor: client key, tunnel, the server script, and save. */
@Composable
fun ExitEditorScreen(model: AppModel, dest: Dest.Editor, stack: MutableList<Dest>) {
    val header by model.headerLines.collectAsState()
    val context = LocalContext.current
    // The model keeps one setup per exit, so an editor left unsaved comes back with its edits.
    val setup = remember(dest) { model.editorSetup(dest.draft, dest.directAdditions, dest.openScript) }
    val failure = remember { mutableStateOf("") }
    val issues = remember { mutableStateOf(emptyList<ValidationIssue>()) }
    val copied = remember { mutableStateOf(false) }
    val back: () -> Unit = {
        model.closeEditorSetup(setup)
        stack.removeAt(stack.lastIndex)
    }
    val vps = rememberVpsRun(model, setup.runner, { setup.draft }, { setup.draft = it }, {})
    BackHandler(onBack = back)
    val draft = setup.draft
    val showScript = setup.showScript
    val failureText = failure.value
    BrandScreen(
        draft.profile.displayName,
        headerLines = header,
        onBack = back,
        actions = { ExitEditorSaveButton(model, setup, back, failure, issues) },
    ) {
        when {
            showScript -> item {
                VpsScriptCard(model, draft, { setup.draft = it }, { setup.showScript = false }, {}, vps, false)
            }
            draft.lacksOwnKey -> item { ExitEditorKeyItem(model, setup) }
            draft.profile.serverScriptPending -> item { ExitEditorScriptItem(setup) }
        }
        item { ExitClientKeyItem(context, setup, copied, model, issues) }
        item { ExitTunnelItem(setup, issues) }
        if (setup.directAdditions.isNotEmpty()) item { ExitEditorDirectAdditionsItem(setup) }
        if (failureText.isNotEmpty()) item { ExitEditorTextItem(failureText) }
    }
}

/**
 * Saves the editor's draft. Only Saved leaves the editor, after the direct additions go in; field
 * issues stay under their fields and a failed save shows its message.
 */
internal fun exitEditorSave(
    model: AppModel,
    setup: EditorSetup,
    back: () -> Unit,
    failure: MutableState<String>,
    issues: MutableState<List<ValidationIssue>>,
) {
    failure.value = ""
    when (val outcome = model.save(setup.draft)) {
        SaveOutcome.Saved -> {
            model.addDirect(setup.directAdditions)
            back()
        }
        is SaveOutcome.Invalid -> issues.value = outcome.issues
        is SaveOutcome.Failed -> failure.value = outcome.message
        is SaveOutcome.InvalidInternal -> Unit
    }
}
