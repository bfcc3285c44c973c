package com.obvato.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.ValidationIssue

/**
 * Save action for the exit editor's top bar. It forwards the editor state and its delegates to
 * exitEditorSave.
 */
private class ExitEditorSaveButton(
    private val model: AppModel,
    private val setup: EditorSetup,
    private val back: () -> Unit,
    private val failureDelegate: MutableState<String>,
    private val draftDelegate: EditorSetup,
    private val issuesDelegate: MutableState<List<ValidationIssue>>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -0x259db10e,
                    changed,
                    -0x1,
                    "com.obvato.phone.ui.ExitEditorScreen.<anonymous> (ExitScreens.kt:179)",
                )
            }
            // The handler is created again on every composition, so TextButton gets a new onClick
            // instance each time.
            val saveClick = { exitEditorSave(model, setup, back, failureDelegate, draftDelegate, issuesDelegate) }
            TextButton(
                saveClick,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$ExitScreensKt`.`lambda-6`,
                composer,
                805306368,
                510,
            )
            // Closes the trace opened above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
