/*
 * Shows rows for the draft's private key, an action that replaces that key with one generated by
 * the model, and any errors recorded for the private key field. The rows come from the draft
 * passed in, while edits go through the state.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import com.obvato.phone.AppModel
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

internal class PrivateKeySection(
    private val draft: ExitDraft,
    private val context: Context,
    private val set: (ExitWizardState) -> Unit,
    private val state: ExitWizardState,
    private val model: AppModel,
) {
    @Composable
    fun ColumnScope.Content() {
        PublicKeyRows(draft.privateKey, context)
        RowDivider()
        // The private key lives on the draft itself rather than on its profile, so only privateKey
        // is copied here. The new state is handed to set.
        ActionRow(tr("Создать новый ключ"), Icons.Filled.Key, onClick = {
            set(state.update { it.copy(privateKey = model.generateKey()) })
        })
        state.errors(FormField.PRIVATE_KEY).forEach { NoteText(it, color = Brand.error) }
    }
}
