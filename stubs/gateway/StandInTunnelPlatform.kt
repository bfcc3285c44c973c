// A stand-in for the system VPN interface (Android's VpnService and its tun device), which the
// host running the gateway tests can't give; not the real thing. Packets pass through channels.
package stubs.gateway

import com.obvato.phone.forti.TunnelDevice
import com.obvato.phone.forti.TunnelPlatform
import com.obvato.phone.forti.TunnelSpec
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel

class StandInTunnelPlatform : TunnelPlatform {
    /** Every interface asked for, oldest first. */
    val established: MutableList<TunnelSpec> = CopyOnWriteArrayList()
    /** The interface made last. */
    @Volatile var device: StandInTunDevice? = null
        private set

    override suspend fun establish(spec: TunnelSpec): TunnelDevice {
        established += spec
        return StandInTunDevice().also { device = it }
    }

    /** There is no system resolver behind this interface. */
    override suspend fun querySystemDns(query: ByteArray): ByteArray? = null
}

class StandInTunDevice : TunnelDevice {
    /** What the apps send into the interface. */
    val fromApps = Channel<ByteArray>(Channel.UNLIMITED)
    /** What the interface delivers to the apps. */
    val toApps = Channel<ByteArray>(Channel.UNLIMITED)

    override suspend fun read(): ByteArray? = fromApps.receiveCatching().getOrNull()

    override suspend fun write(packet: ByteArray) {
        toApps.trySend(packet)
    }

    override fun close() {
        fromApps.close()
        toApps.close()
    }
}
