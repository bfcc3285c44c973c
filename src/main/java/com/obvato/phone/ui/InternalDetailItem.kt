/*
 * Shows a section with two action rows for an existing connection. Edit pushes an editor
 * destination onto the navigation stack. Delete does not remove anything here; it only raises the
 * confirmation flag, which the caller owns and acts on.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

// Действия с подключением: редактирование и удаление с подтверждением.
@Composable
internal fun LazyItemScope.InternalDetailItem(
    stack: MutableList<Dest>,
    profile: InternalProfile,
    confirmDelete: MutableState<Boolean>
) {
    Section {
        // Keyed on stack and profile, so a changed profile yields a new lambda that opens the
        // editor on that profile.
        val onEdit: () -> Unit = remember(stack, profile) { { stack.add(Dest.InternalEditor(profile, false)) } }
        ActionRow(tr("Изменить"), Icons.Filled.Edit, onClick = onEdit)
        RowDivider()
        val onDelete = remember { { confirmDelete.value = true } }
        ActionRow(tr("Удалить подключение"), Icons.Filled.Delete, Brand.error, onClick = onDelete)
    }
}
