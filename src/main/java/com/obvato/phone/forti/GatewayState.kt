/*
 * Lifecycle states a GatewayLink records from its runner and reports to its host.
 */
package com.obvato.phone.forti

/** Состояние шлюза. */
enum class GatewayState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    PAUSED,
    FAILED,
}
