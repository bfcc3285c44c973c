package com.obvato.phone.ui

import com.obvato.phone.AppModel

// Asks the model to refresh its catalog.
internal class RefreshCatalogAction(
    private val model: AppModel,
) {
    /**
     * Suspends until the refresh returns; any exception reaches the caller.
     */
    suspend operator fun invoke() {
        model.refreshCatalog()
    }
}
