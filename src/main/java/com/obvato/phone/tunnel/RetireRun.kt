package com.obvato.phone.tunnel

import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.forti.GatewayLink

/** Retires the previous run, keeping the given links and exit engine; does nothing without a previous run. */
internal class RetireRun(
    private val previous: CombinedTunnelController.Run?,
    private val keptLinks: Map<InternalTunnelConfiguration, GatewayLink>,
    private val keptExit: CombinedTunnelController.ExitEngine?,
) {
    /**
     * Returns null without a previous run. Only link values are passed on, so a link shared by
     * configurations counts once.
     */
    suspend operator fun invoke(): Unit? {
        val prior = previous ?: return null
        val keptLinkSet = keptLinks.values.toSet()
        prior.retire(keptLinkSet, keptExit)
        return Unit
    }
}
