/*
 * Asks the license sync to refresh when due once a minute, forever, starting after three seconds.
 */
package com.obvato.phone

import com.obvato.phone.core.LicenseSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LicenseRefreshLoop(private val sync: LicenseSync) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(3_000)
        while (true) {
            // Failures are dropped so the loop keeps running.
            runCatching { sync.refreshIfDue() }
            delay(60_000)
        }
    }
}
