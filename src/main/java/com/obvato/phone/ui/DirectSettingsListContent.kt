/*
 * Binds the settings, the catalog status, the model, a coroutine scope, the available catalog sets
 * and the refresh flag to addDirectSettings. The screen's list content can then be passed around
 * as a single LazyListScope function.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

import com.obvato.phone.AppModel
import com.obvato.phone.core.CatalogSet
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.DirectSettings

import kotlinx.coroutines.CoroutineScope

/** Fills the list of the direct settings screen. */
class DirectSettingsListContent(
    private val settings: DirectSettings,
    private val status: DirectSetCatalogStatus,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val catalogSets: List<CatalogSet>,
    private val refreshing: State<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * refreshing is passed as a State rather than a Boolean, so the list can read its current
     * value instead of one fixed when this object was built.
     */
    override fun invoke(listScope: LazyListScope) = addDirectSettings(
        settings,
        status,
        model,
        scope,
        catalogSets,
        refreshing,
        listScope,
    )
}
