package com.obvato.phone

import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState

/**
 * Берёт первое не выключенное состояние: combined, затем internal,
 * иначе outbound.
 */
internal fun pickTunnelState(
    outbound: TunnelState,
    internal: TunnelState,
    combined: TunnelState,
): TunnelState = when {
    // Combined wins over internal even when both are on. Outbound is returned even if OFF.
    combined.phase != TunnelPhase.OFF -> combined
    internal.phase != TunnelPhase.OFF -> internal
    else -> outbound
}
