package com.obvato.phone.tunnel

/** Stops the given run. */
internal class RunStopper(
    private val run: CombinedTunnelController.Run,
) {
    /**
     * Failures from stop() are not caught and reach the caller.
     */
    suspend operator fun invoke() {
        run.stop()
    }
}
