package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item wrapping one error text in an untitled Section.
 */
internal class EditorErrorItem(
    private val text: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-1237753636, p3, -1, "com.obvato.phone.ui.InternalEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InternalScreens.kt:375)")
        Section {
            // With a mask of 0 the inner content never takes its skip path, so the text is redrawn
            // whenever the section is.
            EditorErrorSectionContent(text).invoke(this, currentComposer, 0)
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
