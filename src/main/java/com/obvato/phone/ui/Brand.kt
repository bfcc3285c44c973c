/*
 * Defines fixed brand colors and a Compose theme that picks light or dark surface colors from the
 * system setting. It feeds those colors into a Material 3 scheme and exposes them through a
 * composition local. Content must sit inside ContourTheme for brandColors to match the system
 * mode; outside it, the local's default light set is returned.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Brand {
    val violet = Color(0xFF7274FA)
    val blue = Color(0xFF3E92EE)
    val cyan = Color(0xFF1BB3E4)

    val connected = Color(0xFF1F9D55)

    /**
     * Alias of blue, so changing blue also changes restart and the scheme's primary color.
     */
    val restart = blue

    val warning = Color(0xFFF59E0B)
    val error   = Color(0xFFE5484D)

    val internalTop = Color(0.25f, 0.50f, 0.96f)
    val internalBottom = Color(0.14f, 0.35f, 0.84f)
    val directTop = Color(0.36f, 0.78f, 0.45f)
    val directBottom = Color(0.20f, 0.60f, 0.34f)

    /**
     * The getter builds a new Brush on every read.
     */
    val headerBrush: Brush
        get() = Brush.linearGradient(listOf(violet, blue, cyan))
}

/**
 * A static local: a new value recomposes the whole provided subtree. This default copies the light
 * set.
 */
val LocalBrandColors = staticCompositionLocalOf {
    BrandColors(
        page = Color(0xFFFAF9F5),
        cell = Color.White,
        border = Color(0xFFE8E5DA),
        secondaryText = Color(0xFF6B6B66),
        dark = false,
    )
}

@Composable
fun ContourTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val brand = if (dark) {
        BrandColors(
            page = Color(0xFF262624),
            cell = Color(0xFF30302E),
            border = Color(0xFF44433F),
            secondaryText = Color(0xFFA3A39C),
            dark = true,
        )
    } else {
        BrandColors(
            page = Color(0xFFFAF9F5),
            cell = Color.White,
            border = Color(0xFFE8E5DA),
            secondaryText = Color(0xFF6B6B66),
            dark = false,
        )
    }
    // Background and surface come from brand, keeping Material surfaces in step with BrandColors.
    val scheme = if (dark) {
        darkColorScheme(
            primary = Brand.blue,
            background = brand.page,
            onBackground = Color(0xFFF2F2EE),
            surface = brand.cell,
            onSurface = Color(0xFFF2F2EE),
        )
    } else {
        lightColorScheme(
            primary = Brand.blue,
            background = brand.page,
            onBackground = Color(0xFF1C1C1A),
            surface = brand.cell,
            onSurface = Color(0xFF1C1C1A),
        )
    }
    CompositionLocalProvider(LocalBrandColors provides brand) {
        MaterialTheme(colorScheme = scheme) {
            // Content color defaults to onBackground, so unstyled text contrasts with the page
            // color.
            CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content)
        }
    }
}

val brandColors: BrandColors
    /**
     * Only readable during composition.
     */
    @Composable get() = LocalBrandColors.current
