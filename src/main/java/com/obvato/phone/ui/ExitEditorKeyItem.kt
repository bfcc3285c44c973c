package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color

import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.tr

/**
 * Section shown for a phone that has not been added to the VPS. It has a note and a row that
 * prepares a key and opens the server script.
 */
private class ExitEditorKeyItem(
    private val model: AppModel,
    private val draftDelegate: EditorSetup,
    private val showScriptDelegate: EditorSetup,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the change bits report nothing changed and the composer allows skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    0x2915b8fc,
                    changed,
                    -0x1,
                    "com.obvato.phone.ui.ExitEditorScreen.<anonymous>.<anonymous> (ExitScreens.kt:183)",
                )
            }
            Section(
                null,
                null,
                null,
                rememberComposableLambda(
                    0x4454f383,
                    true,
                    { _: ColumnScope, sectionComposer: Composer, sectionChanged: Int ->
                        if ((sectionChanged and 0x11) == 0x10 && sectionComposer.skipping) {
                            sectionComposer.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    0x4454f383,
                                    sectionChanged,
                                    -0x1,
                                    "com.obvato.phone.ui.ExitEditorScreen.<anonymous>.<anonymous>.<anonymous> (ExitScreens.kt:184)",
                                )
                            }
                            NoteText(
                                tr(
                                    "Этот телефон ещё не добавлен на VPS. Контур создаст ключ и даст " +
                                        "скрипт для сервера: он сам выберет свободный адрес в туннеле.",
                                ),
                                Color.Companion.Unspecified,
                                null,
                                sectionComposer,
                                0x30,
                                0x4,
                            )
                            RowDivider(sectionComposer, 0)
                            val addLabel = tr("Добавить телефон на VPS…")
                            val addIcon = Icons.Filled.Dns
                            // Creates a key if the draft has none yet, then shows the VPS script.
                            val addClick = {
                                var draft: ExitDraft by draftDelegate
                                var showScript: Boolean by showScriptDelegate
                                if (draft.privateKey.isBlank()) {
                                    // A key is generated only when privateKey is blank or
                                    // whitespace. A second click keeps the key from the first
                                    // click instead of replacing it. The new draft is written
                                    // through draftDelegate before showScript is set, so the
                                    // script opens with the key already in the draft.
                                    draft = draft.copy(privateKey = model.generateKey())
                                }
                                showScript = true
                            }
                            // Same row layout and numbers as the script row in the other section.
                            // Only the label and the click differ.
                            ActionRow(addLabel, addIcon, 0L, false, addClick, sectionComposer, 0, 12)
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        }
                    },
                    composer,
                    0x36,
                ),
                composer,
                3072,
                7,
            )
            // Closes the trace opened at the start of this item.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
