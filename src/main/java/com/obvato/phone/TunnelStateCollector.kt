package com.obvato.phone

import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelStateCollector<T>(
    private val collector: FlowCollector<Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Unchecked cast: a value that is not a TunnelState throws ClassCastException.
        val s = value as TunnelState
        // Only the first line of detail goes into the key; a null detail stays null.
        collector.emit(
            Triple(s.phase, s.activeId, s.detail?.lineSequence()?.firstOrNull()) to s,
        )
    }
}
