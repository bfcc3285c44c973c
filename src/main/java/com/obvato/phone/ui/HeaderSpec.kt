package com.obvato.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Title, style flags, optional back action and trailing content of a screen header. */
internal class HeaderSpec(
    val title: String,
    val big: Boolean,
    val lines: Boolean,
    val onBack: (() -> Unit)?,
    val trailing: @Composable RowScope.() -> Unit,
)
