/*
 * Binds the settings, the catalog status, the model, a coroutine scope and the navigation stack to
 * addDirectSettings. The screen's list content can then be passed around as a single LazyListScope
 * function.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyListScope

import com.obvato.phone.AppModel
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.DirectSettings

import kotlinx.coroutines.CoroutineScope

/** Fills the list of the direct settings screen. */
class DirectSettingsListContent(
    private val settings: DirectSettings,
    private val status: DirectSetCatalogStatus,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val stack: MutableList<Dest>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) = addDirectSettings(
        settings,
        status,
        model,
        scope,
        stack,
        listScope,
    )
}
