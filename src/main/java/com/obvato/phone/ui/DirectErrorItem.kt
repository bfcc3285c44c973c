package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DirectErrorItem(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        Section {
            // The section has no title, so only the error-coloured text shows.
            NoteText(text, color = Brand.error)
        }
    }
}
