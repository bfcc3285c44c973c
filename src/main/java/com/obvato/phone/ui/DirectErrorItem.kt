/*
 * Shows the given message alone, in error colour, inside its own section.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DirectErrorItem(text: String) {
    Section {
        NoteText(text, color = Brand.error)
    }
}
