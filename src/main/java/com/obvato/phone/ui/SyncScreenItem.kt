/*
 * Draws the sync mode section: an off row, a site row shown only when a controller is present, and
 * a progress row while busy. Each mode row gets a label, a selection flag, the inverse of busy and
 * a click lambda. Picking off calls disable on the controller. Picking the site launches enable in
 * the given scope and passes its result, together with the dialog and typed-code state, to handle.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.SyncController
import com.obvato.phone.core.SyncBook
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.syncScreenItem(
    book: SyncBook?, busy: Boolean, sync: SyncController?,
    scope: CoroutineScope,
    dialog: MutableState<SyncDialog?>,
    typedCode: MutableState<String>,
    ) {
    Section(
        header = tr("Синхронизация профилей"),
        footer = tr("Выходы и подключения появятся на других устройствах с Контуром, и наоборот. " +
            "Ключ клиента и адрес в туннеле у каждого устройства свои и не синхронизируются."),
    ) {
        // Selected whenever the book is null or not enabled, so a missing book shows sync as off.
        ModeRow(
            tr("Выключена"),
            book?.enabled != true,
            !busy,
            remember(book, sync) { {
                if (book?.enabled == true) sync?.disable()
            } },
        )
        // Without a controller the site row and its divider are skipped, leaving off as the only
        // choice.
        sync?.let { sync ->
            RowDivider()
            ModeRow(
                tr("Сайт Контура"),
                book?.enabled == true,
                !busy,
                remember(book, scope, sync) { {
                    // Runs only when sync is not already on. enable suspends, so it runs in the
                    // passed scope rather than in the click handler itself.
                    if (book?.enabled != true) scope.launch {
                        val setup = sync.enable()
                        handle(dialog, typedCode, setup)
                    }
                } },
            )
        }
        // The spinner row shows only while busy, the same flag that the mode rows receive
        // inverted.
        if (busy) {
            RowDivider()
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(
                    tr("Связь с сайтом Контура…"),
                    Modifier.padding(start = 12.dp),
                    color = brandColors.secondaryText,
                )
            }
        }
    }
}
