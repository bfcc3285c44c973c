package com.obvato.phone.core

import kotlinx.serialization.Serializable

/**
 * A slot ticket: the slot id [slot] paired with its opaque secret [token].
 * Values only.
 */
@Serializable
data class GatewaySlotTicket(val slot: String, val token: String)
