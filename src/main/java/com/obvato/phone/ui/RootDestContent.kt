/*
 * Maps a navigation destination to its screen composable. A null destination shows Tabs, and each
 * Dest case selects exactly one screen, passing the model and the shared stack along.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obvato.phone.AppModel

/** Shows the screen on top of the navigation stack, or the tabs when the stack is empty. */
@Composable
internal fun RootDestContent(
    dest: Dest?,
    model: AppModel,
    tab: MutableState<Tab>,
    stack: SnapshotStateList<Dest>,
    pendingImport: String?,
    onImportConsumed: () -> Unit,
) {
    when (dest) {
        // With no destination, Tabs reads the current tab and writes a new selection back into the
        // same MutableState.
        null -> Tabs(model, tab.value, { tab.value = it }, stack)
        is Dest.ExitDetail -> ExitDetailScreen(model, dest.id, stack)
        is Dest.Editor -> ExitEditorScreen(model, dest, stack)
        // Object cases such as Chooser are matched by equality and carry no data, while "is" cases
        // pass their id, the whole dest, or its source and group.
        Dest.Chooser -> ConnectionChooserScreen(model, stack)
        // Only the Wizard screen receives pendingImport and onImportConsumed, and every other
        // destination ignores a pending import.
        Dest.Wizard -> WizardScreen(model, pendingImport, onImportConsumed, stack)
        is Dest.InternalDetail -> InternalDetailScreen(model, dest.id, stack)
        Dest.InternalWizard -> InternalWizardScreen(model, stack)
        is Dest.InternalEditor -> InternalEditorScreen(model, dest, stack)
        Dest.DirectList -> DirectListScreen(model, stack)
        is Dest.DirectEntries -> DirectEntriesScreen(model, dest.source, dest.group, stack)
        Dest.Language -> LanguageScreen(model, stack)
        Dest.Diagnostics -> DiagnosticsScreen(model, stack)
        Dest.License -> LicenseScreen(model, stack)
        Dest.Sync -> SyncScreen(model, stack)
    }
}
