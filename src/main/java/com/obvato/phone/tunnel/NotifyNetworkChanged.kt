/*
 * Reacts to network loss or change, but only while the run is running: it logs the event, rebinds
 * the exit relay only on a change, then forces every link to reconnect with a translated reason.
 */
package com.obvato.phone.tunnel

import com.obvato.phone.core.tr

suspend inline fun CombinedTunnelController.Run.notifyNetworkChanged(
    controller: CombinedTunnelController,
    lost: Boolean,
) {
    if (!running) {
        return
    }

    controller.log(
        if (lost) {
            "сеть пропала"
        } else {
            "сеть сменилась"
        }
    )

    if (!lost) {
        // Rebind failures are discarded, so the links still reconnect.
        runCatching {
            exitEngine?.relay?.rebind()
        }
    }

    val reason = if (lost) tr("Сеть пропала") else tr("Сеть сменилась")

    links.forEach { link ->
        link.forceReconnect(
            reason = reason,
            lost = lost,
        )
    }
}
