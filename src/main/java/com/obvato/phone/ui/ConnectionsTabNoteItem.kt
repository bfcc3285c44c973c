package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.AppModel

private class ConnectionsTabNoteItem(private val text: String, private val model: AppModel) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The text is fixed when this object is built, so a different note needs a new instance.
        Section(content = ConnectionsTabNoteSectionContent(text, model))
    }
}
