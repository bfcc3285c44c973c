package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ConnectionChooserItem(
    private val stack: MutableList<Dest>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The content is built from the same stack, so card clicks change this stack.
        val content = ConnectionChooserSectionContent(stack)
        Section(content = content)
    }
}
