/*
 * Lazy-list section warning that the server isn't set up by the latest script, with a row that
 * reopens the VPS script through the shared EditorSetup.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.obvato.phone.EditorSetup
import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.ExitEditorScriptItem(setup: EditorSetup) {
    Section {
        NoteText(
            tr("Сервер настроен не по последней версии скрипта: выполните скрипт для VPS ещё раз."),
            Color.Unspecified,
        )
        RowDivider()
        // Only sets showScript; the draft and its private key stay unchanged.
        ActionRow(tr("Скрипт для VPS…"), Icons.Filled.Dns) { setup.showScript = true }
    }
}
