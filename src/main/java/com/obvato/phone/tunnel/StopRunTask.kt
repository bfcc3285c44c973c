/*
 * Invoking it suspends until the wrapped run's stop() call returns.
 */
package com.obvato.phone.tunnel

/** Останавливает run. */
internal class StopRunTask(private val run: CombinedTunnelController.Run) {
    suspend operator fun invoke() {
        run.stop()
    }
}
