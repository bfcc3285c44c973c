package com.obvato.phone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** The controller screens publish their header into; null when each screen draws its own. */
internal val LocalHeaderController = staticCompositionLocalOf<HeaderController?> { null }

/** The key a screen's header spec is stored under. */
internal val LocalScreenKey = staticCompositionLocalOf<Any> { Unit }

/** Height of the hosted header, reserved at the top of each hosted screen. */
internal val LocalHeaderHeight = compositionLocalOf { 0.dp }

/**
 * Draws one header over [content] from the spec stored under [key], so the header stays in place
 * while the screens beneath it animate. Specs of keys no longer in [keys] are dropped.
 */
@Composable
internal fun HeaderHost(key: Any, keys: List<Any>, content: @Composable () -> Unit) {
    val controller = remember { HeaderController() }
    var height by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    SideEffect { controller.specs.keys.retainAll(keys.toSet()) }
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(
            LocalHeaderController provides controller,
            LocalHeaderHeight provides height,
            content = content,
        )
        controller.specs[key]?.let { spec ->
            Box(Modifier.onSizeChanged { height = with(density) { it.height.toDp() } }) {
                BrandHeader(spec.title, spec.big, spec.lines, spec.onBack, spec.trailing)
            }
        }
    }
}
