/*
 * Replaces all stored exit records in the setup vault with the given map. On failure it logs a
 * tunnel message instead of throwing.
 */
package com.obvato.phone

import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope

class SaveExitRecordsAction(private val model: AppModel, private val records: LinkedHashMap<String, StoredExitSetup>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { model.setupVault.replaceAll(records) }.onFailure { failure -> model.tunnel.log("черновик выхода не сохранён: ${failure.message}") }
    }
}
