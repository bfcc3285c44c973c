package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.tr

/**
 * Section shown for a phone that has not been added to the VPS. It has a note and a row that
 * prepares a key and opens the server script.
 */
@Composable
internal fun LazyItemScope.ExitEditorKeyItem(model: AppModel, setup: EditorSetup) {
    Section {
        NoteText(
            tr(
                "Этот телефон ещё не добавлен на VPS. Контур создаст ключ и даст " +
                    "скрипт для сервера: он сам выберет свободный адрес в туннеле.",
            ),
            Color.Unspecified,
        )
        RowDivider()
        // Creates a key if the draft has none yet, then shows the VPS script.
        ActionRow(tr("Добавить телефон на VPS…"), Icons.Filled.Dns) {
            if (setup.draft.privateKey.isBlank()) {
                // A key is generated only when privateKey is blank or whitespace. A second click
                // keeps the key from the first click instead of replacing it. The new draft is
                // written before showScript is set, so the script opens with the key already in
                // the draft.
                setup.draft = setup.draft.copy(privateKey = model.generateKey())
            }
            setup.showScript = true
        }
    }
}
