package com.obvato.phone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obvato.phone.AppModel

/** Animated content of the root screen; the screen key is the destination, or the tab when none. */
@Composable
internal fun AnimatedContentScope.RootAnimatedContent(
    dest: Dest?,
    tab: MutableState<Tab>,
    model: AppModel,
    stack: SnapshotStateList<Dest>,
    pendingImport: String?,
    onImportConsumed: () -> Unit,
) {
    // With no destination the key is the current tab, so switching tabs changes the key just as
    // pushing a screen does.
    CompositionLocalProvider(LocalScreenKey provides (dest ?: tab.value)) {
        RootDestContent(dest, model, tab, stack, pendingImport, onImportConsumed)
    }
}
