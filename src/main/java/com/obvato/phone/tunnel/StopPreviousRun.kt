package com.obvato.phone.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stops the current run, then stops [previous] on the IO dispatcher; a failure of that stop
 * is returned as a [Result] instead of being thrown.
 */
internal class StopPreviousRun(
    private val controller: CombinedTunnelController,
    private val previous: CombinedTunnelController.Run?,
) {
    /**
     * Stops the current run even when there is no previous run, and then returns null.
     */
    suspend operator fun invoke(): Result<Unit>? {
        controller.stopLocked()
        val prior = previous ?: return null
        return runCatching { withContext(Dispatchers.IO) { prior.stop() } }
    }
}
