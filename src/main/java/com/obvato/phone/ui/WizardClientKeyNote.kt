/*
 * Finish-step note for manual setup: wording chosen from the state, rows built from the draft's
 * private key, then a divider and an action row calling onSwitchToVps.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/** Finish — manual setup: show this phone's public key and offer adding it to a VPS. */
@Composable
fun ColumnScope.WizardClientKeyNote(
    state: ExitWizardState, draft: ExitDraft, context: Context, onSwitchToVps: () -> Unit,
) {
    NoteText(
        if (state.importedWithoutKey) {
            tr("Ключ клиента создан на этом телефоне: добавьте его открытую часть на сервер.")
        } else {
            tr("Убедитесь, что открытый ключ этого телефона добавлен на сервер.")
        },
        color = Color.Unspecified,
    )
    PublicKeyRows(draft.privateKey, context)
    RowDivider()
    ActionRow(tr("Добавить телефон на VPS…"), Icons.Filled.Dns, onClick = onSwitchToVps)
}
