package com.obvato.phone

import kotlinx.coroutines.delay

/** Стартовая задержка 6 с, затем сверка раз в минуту. */
internal suspend fun runSyncLoop(controller: SyncController) {
    delay(6_000)
    // Loops until the coroutine is cancelled, which delay checks.
    while (true) {
        controller.reconcile()
        delay(60_000)
    }
}
