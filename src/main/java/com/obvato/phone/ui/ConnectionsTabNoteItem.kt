/*
 * Wraps a note in an untitled Section and passes text and model to
 * ConnectionsTabNoteSectionContent.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.AppModel

@Composable
internal fun LazyItemScope.ConnectionsTabNoteItem(text: String, model: AppModel) {
    Section { ConnectionsTabNoteSectionContent(text, model) }
}
