package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows one error text in the error colour. The text is fixed at construction.
 */
internal class EditorErrorSectionContent(
    private val text: String,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-810670603, p3, -1, "com.obvato.phone.ui.InternalEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InternalScreens.kt:375)")
        NoteText(text, Brand.error)
        if (isTraceInProgress()) traceEventEnd()
    }
}
