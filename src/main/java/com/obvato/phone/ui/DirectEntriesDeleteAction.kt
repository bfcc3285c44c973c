/*
 * Draws the red delete action row for an entry set inside a column.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvato.phone.core.tr

@Composable
internal fun ColumnScope.DirectEntriesDeleteAction(confirmDelete: MutableState<Boolean>) {
    // Tapping only sets confirmDelete to true, and nothing is deleted here; whatever reads that
    // shared flag decides what happens next.
    ActionRow(
        tr("Удалить набор"),
        Icons.Filled.Delete,
        Brand.error,
        onClick = { confirmDelete.value = true },
    )
}
