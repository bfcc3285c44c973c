/*
 * Puts the sync status text under a status header and leaves the rendering to SyncStatusSection.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.SyncStatus
import com.obvato.phone.core.tr

@Composable
fun LazyItemScope.SyncStatusItem(status: SyncStatus?) {
    Section(header = tr("Состояние")) {
        SyncStatusSection(status)
    }
}
