/*
 * Hands a discovery to learnedDirect with a block that writes the packet to the system.
 */
package com.obvato.phone.tunnel

import com.obvato.phone.core.DirectZoneLearner

suspend inline fun CombinedTunnelController.Run.learnFromExit(
    discovery: DirectZoneLearner.Discovery,
    packet: ByteArray,
) {
    learnedDirect(discovery) {
        writeToSystem(packet)
    }
}
