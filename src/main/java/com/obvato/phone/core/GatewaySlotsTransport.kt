package com.obvato.phone.core

/**
 * The transport for gateway slots: claim a slot, list the slots, and apply a
 * lease operation to a held slot. Failures of [claim] and [hold] surface as
 * [GatewaySlotException].
 */
interface GatewaySlotsTransport {
    /** Claims [slot] under [name]; returns the slot state and the raw token. */
    @Throws(GatewaySlotException::class)
    suspend fun claim(slot: String, name: String, pause: GatewayPauseChoice?): Pair<GatewaySlotState, String>

    /** Lists the slots. */
    suspend fun slots(): List<GatewaySlotState>

    /** Applies [op] to the slot held by [token]; returns the resulting slot state. */
    @Throws(GatewaySlotException::class)
    suspend fun hold(token: String, op: GatewaySlotOp): GatewaySlotState
}
