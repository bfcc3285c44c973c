/*
 * Each callback converts gateway strings to parsed IPv4 values, passes them with this index to the
 * run's shared router, and notifies the run where needed.
 */
package com.obvato.phone.tunnel

import com.obvato.phone.core.CombinedPacketRouter
import com.obvato.phone.core.IPv4Address
import com.obvato.phone.forti.GatewayHost
import com.obvato.phone.forti.GatewayState

// Forwards the events of one gateway, identified by its index, to the run's router.
class TunnelGatewayHost(
    private val run: CombinedTunnelController.Run,
    private val index: Int,
) : GatewayHost {

    override fun gatewayConnected(
        address: ByteArray,
        dns: List<String>,
        mtu: Int,
    ) {
        // DNS strings that fail to parse are dropped, and each remaining address is converted to
        // octets; mtu is not forwarded.
        run.router.gatewayConnected(
            index = index,
            address = address,
            dns = dns.mapNotNull { IPv4Address.parse(it) }
                .map { CombinedPacketRouter.octets(it) },
        )

        // Requests a settings update after the router has recorded the connection.
        run.requestSettingsUpdate()
    }

    override fun gatewayDisconnected() {
        run.router.gatewayDisconnected(index)
    }

    override fun gatewayPacket(packet: ByteArray) {
        // The router resolves the inbound packet for this gateway, and its result is what gets
        // written to the system.
        val resolved = run.router.inbound(
            packet = packet,
            from = index,
        )

        run.writeToSystem(resolved)
    }

    override fun gatewayLearned(addresses: List<String>) {
        run.router.addLearned(
            addresses = addresses.mapNotNull { IPv4Address.parse(it) },
            gateway = index,
        )

        // The router receives only the parseable addresses, but run.learned gets the full original
        // list.
        run.learned(addresses)
    }

    /**
     * State and detail are ignored; any state callback just triggers a publish.
     */
    override fun gatewayState(
        state: GatewayState,
        detail: String?,
    ) = run.publish()
}
