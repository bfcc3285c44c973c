/*
 * Builds one Section with the entry count as header, an optional footer hint and one row per
 * entry. Drawing aside, its only effect is assigning the tapped entry to editing.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.tr

// The device's direct entries as a lazy item. Unless read-only, tapping an entry puts it into the
// shared editing state; read-only mode still lists the values without the tap handler.

@Composable
internal fun LazyItemScope.DirectEntriesItem(
    shown: List<DirectEntry>,
    readOnly: Boolean,
    editing: MutableState<DirectEntry?>,
) {
    // The footer is null in read-only mode, so the edit hint only appears when rows can be tapped.
    Section(
        header = tr("Записей: %d", shown.size),
        footer = if (readOnly) null else tr("Нажмите на запись, чтобы изменить адрес или комментарий либо удалить её."),
    ) {
        // On an empty list the header still reads a count of 0, and the loop below draws no rows.
        if (shown.isEmpty()) NoteText(tr("Записей пока нет"))
        // Dividers go only before rows after the first, so 3 entries get 2 dividers.
        shown.forEachIndexed { index, entry ->
            if (index > 0) RowDivider()
            // Because clickable comes before padding, the tap area includes the 10 dp vertical
            // padding.
            val tap = if (readOnly) Modifier
            else Modifier.clickable { editing.value = entry }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(tap)
                    .padding(vertical = 10.dp)
            ) {
                Text(entry.value, fontFamily = FontFamily.Monospace, fontSize = 16.sp)
                // An empty comment is skipped, leaving the row with just the value line.
                if (entry.comment.isNotEmpty()) {
                    Text(entry.comment, color = brandColors.secondaryText, fontSize = 13.sp)
                }
            }
        }
    }
}
