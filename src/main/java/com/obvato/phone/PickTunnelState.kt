package com.obvato.phone

import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState

/**
 * Берёт первое не выключенное состояние: operation, затем working,
 * иначе control.
 */
internal fun pickTunnelState(
    control: TunnelState,
    working: TunnelState,
    operation: TunnelState,
): TunnelState = when {
    // Operation wins over working even when both are on. Control is returned even if OFF.
    operation.phase != TunnelPhase.OFF -> operation
    working.phase != TunnelPhase.OFF -> working
    else -> control
}
