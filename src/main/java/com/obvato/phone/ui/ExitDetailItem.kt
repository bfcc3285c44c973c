package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvato.phone.AppModel
import com.obvato.phone.core.tr

import java.util.UUID

/** Edit and delete actions on the exit detail screen. */
@Composable
internal fun LazyItemScope.ExitDetailItem(
    model: AppModel,
    id: UUID,
    stack: MutableList<Dest>,
    confirmDelete: MutableState<Boolean>,
) {
    Section {
        // Opens the editor for this exit's draft, if there is one.
        ActionRow(tr("Изменить"), Icons.Filled.Edit) {
            model.draftFor(id)?.let { stack.add(Dest.Editor(it)) }
        }
        RowDivider()
        // Asks for confirmation before deleting. Only this row is tinted with Brand.error.
        ActionRow(tr("Удалить выход"), Icons.Filled.Delete, Brand.error) { confirmDelete.value = true }
    }
}
