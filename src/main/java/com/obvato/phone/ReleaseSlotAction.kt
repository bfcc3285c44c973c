/*
 * Releases a held gateway slot by sending the ticket's token with the RELEASE operation, ignoring
 * any failure.
 */
package com.obvato.phone

import com.obvato.phone.core.GatewaySlotOp
import com.obvato.phone.core.GatewaySlotTicket
import com.obvato.phone.data.GatewaySlotsHttp

import kotlinx.coroutines.CoroutineScope

internal class ReleaseSlotAction(
    private val slots: GatewaySlotsHttp,
    private val ticket: GatewaySlotTicket,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The result and any error are both discarded.
        runCatching { slots.hold(ticket.token, GatewaySlotOp.RELEASE) }
    }
}
