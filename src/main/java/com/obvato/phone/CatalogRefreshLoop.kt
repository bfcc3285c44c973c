/*
 * Asks the catalog sync to refresh when due once a minute, forever, after a five-second start
 * delay.
 */
package com.obvato.phone

import com.obvato.phone.core.DirectSetCatalogSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class CatalogRefreshLoop(private val sync: DirectSetCatalogSync) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(5_000)
        while (true) {
            // Any failure is dropped, so one bad refresh does not end the loop.
            runCatching { sync.refreshIfDue() }
            delay(60_000)
        }
    }
}
