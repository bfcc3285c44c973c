package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ConnectionChooserItem(stack: MutableList<Dest>) {
    // The content gets the same stack, so card clicks change this stack.
    Section { ConnectionChooserSectionContent(stack) }
}
