/*
 * Holds a tunnel phase plus optional detail text and connected-since value, both defaulting to
 * null.
 */
package com.obvato.phone.tunnel

data class ConnectionStatus(
    val phase: TunnelPhase,
    val detail: String? = null,
    val connectedSinceMs: Long? = null,
)
