/*
 * Shows the error text as one lazy list item inside an untitled Section.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EditorErrorItem(text: String) {
    Section {
        EditorErrorSectionContent(text)
    }
}
