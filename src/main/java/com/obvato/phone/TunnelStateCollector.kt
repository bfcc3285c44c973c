/*
 * Forwards each tunnel state downstream, paired with a key of phase, active id and the first line
 * of detail. A null detail gives a null third key part.
 */
package com.obvato.phone

import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelStateCollector(
    private val collector: FlowCollector<Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>>,
) : FlowCollector<TunnelState> {

    override suspend fun emit(value: TunnelState) {
        collector.emit(
            Triple(value.phase, value.activeId, value.detail?.lineSequence()?.firstOrNull()) to value,
        )
    }
}
