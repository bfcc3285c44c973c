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

import com.obvato.phone.EditorSetup
import com.obvato.phone.core.tr

/**
 * Section shown when the server is not set up with the latest script version. Its only action
 * opens the VPS script again.
 */
private class ExitEditorScriptItem(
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
                    -0x6b5aef1b,
                    changed,
                    -0x1,
                    "com.obvato.phone.ui.ExitEditorScreen.<anonymous>.<anonymous> (ExitScreens.kt:194)",
                )
            }
            Section(
                null,
                null,
                null,
                rememberComposableLambda(
                    -0x23003a54,
                    true,
                    { _: ColumnScope, sectionComposer: Composer, sectionChanged: Int ->
                        if ((sectionChanged and 0x11) == 0x10 && sectionComposer.skipping) {
                            sectionComposer.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    -0x23003a54,
                                    sectionChanged,
                                    -0x1,
                                    "com.obvato.phone.ui.ExitEditorScreen.<anonymous>.<anonymous>.<anonymous> (ExitScreens.kt:195)",
                                )
                            }
                            NoteText(
                                tr(
                                    "Сервер настроен не по последней версии скрипта: выполните скрипт для VPS ещё раз.",
                                ),
                                Color.Companion.Unspecified,
                                null,
                                sectionComposer,
                                0x30,
                                0x4,
                            )
                            RowDivider(sectionComposer, 0)
                            val scriptLabel = tr("Скрипт для VPS…")
                            val scriptIcon = Icons.Filled.Dns
                            // Unlike the add-to-VPS action, this never creates or changes a key.
                            // It only sets showScript, and setting it when it is already true
                            // leaves it true.
                            val scriptClick = {
                                var showScript: Boolean by showScriptDelegate
                                showScript = true
                            }
                            // Uses the same arguments as the add row, so both sections look the
                            // same.
                            ActionRow(scriptLabel, scriptIcon, 0L, false, scriptClick, sectionComposer, 0, 12)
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
