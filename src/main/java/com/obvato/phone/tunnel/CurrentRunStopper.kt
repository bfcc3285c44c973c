/*
 * Wraps one run, so invoking the instance suspends until that run's stop() returns.
 */
package com.obvato.phone.tunnel

/** Stops the current run. */
internal class CurrentRunStopper(
    private val current: CombinedTunnelController.Run,
) {
    suspend operator fun invoke() {
        current.stop()
    }
}
