/*
 * Invoking it suspends until the wrapped run's start() call returns.
 */
package com.obvato.phone.tunnel

/** Запускает run. */
internal class StartRunTask(private val run: CombinedTunnelController.Run) {
    suspend operator fun invoke() {
        run.start()
    }
}
