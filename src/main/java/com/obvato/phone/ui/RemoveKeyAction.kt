/*
 * Draws one error-coloured delete row; tapping it only sets the shared confirmRemove flag to true,
 * and whatever observes that flag performs the removal.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.core.tr

/**
 * Пункт «Удалить ключ…»: открывает подтверждение удаления.
 */
class RemoveKeyAction(private val confirmRemove: MutableState<Boolean>) {
    /**
     * As a ColumnScope extension, this can only be called where a column receiver is in scope.
     */
    @Composable
    fun ColumnScope.Content() {
        ActionRow(
            tr("Удалить ключ…"),
            Icons.Filled.Delete,
            Brand.error,
        ) { confirmRemove.value = true }
    }
}
