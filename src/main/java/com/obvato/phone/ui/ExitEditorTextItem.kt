/*
 * Shows the given text as an untitled lazy-list section note in the brand error colour.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.ExitEditorTextItem(text: String) {
    Section { NoteText(text, Brand.error) }
}
