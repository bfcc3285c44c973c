/*
 * Wraps the delete action in its own Section so it can be placed as a lazy list item.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.DirectEntriesDeleteSection(
    confirmDelete: MutableState<Boolean>,
) {
    // Only content is passed, and the confirmation flag goes through unchanged.
    Section(content = { DirectEntriesDeleteAction(confirmDelete) })
}
