package com.obvato.phone.tunnel

import kotlinx.coroutines.sync.withLock

/** Реакция на отзыв VPN системой: под [CombinedTunnelController.lock], если текущий run
 *  всё ещё тот же [created], останавливает его и сбрасывает состояние; затем вне
 *  блокировки вызывает [CombinedTunnelController.onRevoked]. */
internal class RevokeStopTask(
    private val controller: CombinedTunnelController,
    private val created: CombinedTunnelController.Run,
) {
    suspend operator fun invoke() {
        controller.lock.withLock {
            // Identity check: a revoke for an older run must not stop a newer run started since.
            if (controller.run === created) {
                controller.log("система отозвала VPN")
                controller.stopLocked()
                controller._state.value = TunnelState()
            }
        }
        // Outside the lock, and called even when no run was stopped.
        controller.onRevoked()
    }
}
