/*
 * Draws two action rows whose clicks only set the shared dialog state rather than acting directly.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obvato.phone.SyncController
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.SyncActionsSection(
    sync: SyncController,
    busy: Boolean,
    dialog: MutableState<SyncDialog?>,
) {
    ActionRow(
        label = tr("Показать код восстановления…"),
        icon = Icons.Filled.Key,
        onClick = remember(sync) {
            { sync.recoveryCode()?.let { dialog.value = SyncDialog.ShowCode(it) } }
        },
    )
    RowDivider()
    ActionRow(
        label = tr("Удалить данные на сайте…"),
        icon = Icons.Filled.Delete,
        tint = Brand.error,
        enabled = !busy,
        onClick = remember { { dialog.value = SyncDialog.ConfirmDelete } },
    )
}
