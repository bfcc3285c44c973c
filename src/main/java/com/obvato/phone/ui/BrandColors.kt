package com.obvato.phone.ui

import androidx.compose.ui.graphics.Color

/** Theme-resolved surfaces that follow the system light/dark setting. */
class BrandColors(
    val page: Color,
    val cell: Color,
    val border: Color,
    val secondaryText: Color,
    val dark: Boolean,
)
