package com.obvato.phone

import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Для уведомления: к каждому состоянию тоннеля добавляет ключ
 * (фаза, активный id, первая строка detail).
 */
class TunnelStateFlow(private val flow: Flow<TunnelState>) :
    Flow<Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>> {

    /**
     * Each collection subscribes to the wrapped flow anew and builds a key for every state it
     * emits.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>>) {
        flow.collect(TunnelStateCollector(collector))
    }
}
