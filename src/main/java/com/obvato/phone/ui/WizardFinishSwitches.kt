/*
 * Renders the finish-step toggles, sending each change to onChange as a new wizard state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.AppModel
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/** Finish — sync toggle (only when sync is enabled) + "Connect now". */
@Composable
fun ColumnScope.WizardFinishSwitches(
    model: AppModel, draft: ExitDraft, onChange: (ExitWizardState) -> Unit, state: ExitWizardState,
) {
    // A null sync or a disabled one hides the sync toggle.
    if (model.sync?.enabled == true) {
        SwitchRow(
            title = tr("Синхронизировать через сайт Контура"),
            checked = draft.synced,
            onChange = { onChange(state.update { d -> d.copy(synced = it) }) },
        )
    }
    // Unlike synced, which is stored in the draft via update, connectNow is copied straight onto
    // the state.
    SwitchRow(
        title = tr("Подключить сразу"),
        checked = state.connectNow,
        onChange = { onChange(state.copy(connectNow = it)) },
    )
}
