/*
 * Each pass takes the run's lock to read and reset updateAgain and drain settingsWaiters, then
 * applies settings outside the lock and runs the drained callbacks.
 */
package com.obvato.phone.tunnel

import kotlinx.coroutines.delay

// Applies pending settings updates after a delay until no further update was requested.
suspend inline fun CombinedTunnelController.Run.settleSettingsUpdates(
    controller: CombinedTunnelController,
) {
    val delayMs = synchronized(this) {
        settingsDelayMs
    }

    delay(delayMs.toLong())

    while (true) {
        val callbacks = synchronized(this) {
            if (!updateAgain) {
                updateJob = null
                // Clears updateJob under the lock when no request arrived during the last delay.
                return
            }

            updateAgain = false
            // After the first pass, the wait between passes is 600 ms, whatever the initial delay
            // was.
            settingsDelayMs = 600L

            generateSequence {
                settingsWaiters.poll()
            }.toList()
        }

        // Once the run has stopped, waiters are still released, but settings are not applied.
        if (!running) {
            callbacks.forEach { callback ->
                callback()
            }

            return
        }

        runCatching {
            applySettings()
        }.exceptionOrNull()
            ?.let { error ->
                controller.log("настройки сети не применены: ${error.message}")
            }

        // Callbacks run even if applySettings failed; each one's exception is swallowed, so the
        // rest still run.
        callbacks.forEach { callback ->
            runCatching {
                callback()
            }
        }

        val nextDelayMs = synchronized(this) {
            settingsDelayMs
        }

        delay(nextDelayMs.toLong())
    }
}
