/*
 * Pairs a tunnel state with a set of connecting ids, both unchanged.
 */
package com.obvato.phone

import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

internal fun combineState(
    state: TunnelState,
    connecting: Set<UUID>,
): Pair<TunnelState, Set<UUID>> = state to connecting
