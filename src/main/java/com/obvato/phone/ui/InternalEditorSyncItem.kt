/*
 * Shows a switch row that flips the shared synced flag, with a footer that explains the chosen
 * mode. Tapping the row and using the switch both write to the same state, so the two never
 * disagree.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.core.tr

// Переключатель "синхронизировать подключение".
@Composable
internal fun LazyItemScope.InternalEditorSyncItem(
    synced: MutableState<Boolean>
) {
    // The footer is chosen from the current value, so it changes together with the switch when the
    // flag flips.
    Section(footer = if (synced.value) {
        tr("То же подключение на других устройствах с Контуром, вместе с паролем. Пароль хранится на сайте в зашифрованном виде.")
    } else tr("Только этот телефон. На других устройствах подключение будет удалено.")) {
        val modifier = Modifier.fillMaxWidth()
        // It reads synced.value when clicked, so each tap inverts whatever the value is at that
        // moment.
        val onClick = remember { { synced.value = !synced.value } }
        Row(modifier.clickable(onClick = onClick).padding(vertical = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
            Text(tr("Синхронизировать через сайт Контура"), Modifier.weight(1f))
            val checked = synced.value
            // The switch reports its new value, which is stored as is rather than toggled.
            val onCheckedChange = remember { { value: Boolean -> synced.value = value } }
            Switch(checked, onCheckedChange)
        }
    }
}
