/*
 * Lists every EntryGroup as a tappable row with an icon, the group title and how many of the given
 * entries belong to that group. Navigation works by adding a Dest.DirectEntries to the shared
 * stack list.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.core.DirectEntry

/** Строка на каждую группу записей со счётчиком; нажатие открывает экран группы. */
@Composable
internal fun ColumnScope.DirectEntriesGroupList(
    stack: MutableList<Dest>,
    source: EntriesSource,
    entries: List<DirectEntry>,
) {
    // Rows follow the declaration order of EntryGroup, and a divider goes before every row except
    // the first.
    EntryGroup.entries.forEachIndexed { i, group ->
        if (i > 0) RowDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { stack.add(Dest.DirectEntries(source, group)) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // NETWORKS gets the router icon in blue, and every other group gets the language icon
            // in violet.
            IconTile(
                if (group == EntryGroup.NETWORKS) Icons.Filled.Router else Icons.Filled.Language,
                if (group == EntryGroup.NETWORKS) Brand.blue else Brand.violet,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                group.title,
                fontSize = 17.sp,
                modifier = Modifier.weight(1f),
            )
            // Each entry is tested with group.contains, so one matching several groups counts in
            // each; with 5 entries of which 2 match NETWORKS, that row shows 2.
            Text(
                entries.count { group.contains(it) }.toString(),
                color = brandColors.secondaryText,
            )
        }
    }
}
