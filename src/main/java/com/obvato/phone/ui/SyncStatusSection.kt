/*
 * Shows the status line for the current time in seconds.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.SyncStatus
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.SyncStatusSection(status: SyncStatus?) {
    NoteText(
        status?.line(System.currentTimeMillis() / 1000)?.takeIf { it.isNotEmpty() }
            ?: tr("Ждёт первой сверки"),
    )
}
