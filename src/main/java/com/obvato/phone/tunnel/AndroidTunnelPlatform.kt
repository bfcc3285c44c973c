/*
 * Builds the Android VPN interface from a TunnelSpec and gives the tunnel engine ways to reach the
 * real network outside it. establish fills a VpnService builder with address, routes, DNS and MTU
 * and wraps the result in AndroidTunDevice. underlying picks the non-VPN network that
 * querySystemDns and resolveDirect rely on. querySystemDns sends a raw DNS query over a protected
 * UDP socket bound to that network, trying each of its resolvers in turn until one answers.
 * protect exempts caller sockets from VPN routing.
 */
package com.obvato.phone.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.system.OsConstants

import com.obvato.phone.core.tr
import com.obvato.phone.forti.TunnelDevice
import com.obvato.phone.forti.TunnelPlatform
import com.obvato.phone.forti.TunnelSpec

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidTunnelPlatform(
    private val context: Context,
    private val service: FortiVpnService,
    private val log: (String) -> Unit,
    /** Предпочтительная сеть; null — выбрать автоматически. */
    private val preferred: () -> Network? = { null },
) : TunnelPlatform {

    // May be null; then underlying can only return the preferred network, and querySystemDns finds
    // no resolvers.
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    override suspend fun establish(spec: TunnelSpec): TunnelDevice = withContext(Dispatchers.IO) {
        // Address bytes are masked with 0xFF so signed bytes print unsigned, e.g. byte -64 becomes
        // 192; prefix 32 assigns a single host address.
        val builder = service.Builder()
            .setSession("Контур")
            .setMtu(spec.mtu)
            .addAddress(spec.address.joinToString(".") { (it.toInt() and 0xFF).toString() }, 32)
            .setBlocking(true)
        for (route in spec.routes) {
            builder.addRoute(route.address.toString(), route.prefixLength)
        }
        spec.dnsAddress?.let { dns ->
            builder.addDnsServer(dns.joinToString(".") { (it.toInt() and 0xFF).toString() })
        }
        // IPv6-трафик идёт мимо туннеля.
        builder.allowFamily(OsConstants.AF_INET6)
        // establish returns null when the app lacks VPN permission, which becomes an error here.
        val descriptor = builder.establish()
            ?: error(tr("Система не создала VPN-интерфейс: нет разрешения"))
        log("tun: интерфейс создан, маршрутов ${spec.routes.size}, mtu ${spec.mtu}")
        AndroidTunDevice(descriptor)
    }

    /**
     * Реальная сеть устройства вне VPN: сначала предпочтительная, затем сеть
     * с INTERNET и VALIDATED, затем любая с INTERNET.
     */
    fun underlying(): Network? {
        // A preferred network is returned as is, without any capability check.
        preferred()?.let { return it }
        val manager = connectivity ?: return null
        // Validated networks are tried first; the second pass drops that requirement.
        manager.allNetworks.firstOrNull { underlyingMatches(manager, it, strict = true) }?.let { return it }
        return manager.allNetworks.firstOrNull { underlyingMatches(manager, it, strict = false) }
    }

    private fun underlyingMatches(
        manager: ConnectivityManager,
        network: Network,
        strict: Boolean,
    ): Boolean {
        val caps = manager.getNetworkCapabilities(network) ?: return false
        // VPN transports are excluded so the tunnel's own network is never chosen.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            (!strict || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    override suspend fun querySystemDns(query: ByteArray): ByteArray? =
        withContext(Dispatchers.IO) {
            val network = underlying() ?: return@withContext null
            // With no network DNS servers the loop is skipped and the result is null.
            val servers = connectivity?.getLinkProperties(network)?.dnsServers.orEmpty()
            for (server in servers) {
                // If a socket cannot be created, that server is skipped.
                val socket = try { DatagramSocket() } catch (_: IOException) { continue }
                try {
                    // Protection is applied before sending so the query bypasses VPN routes.
                    service.protect(socket)
                    // Привязка к реальной сети, чтобы запрос не ушёл в туннель.
                    runCatching { network.bindSocket(socket) }
                    // A timeout throws SocketTimeoutException, an IOException, so the next
                    // resolver is tried after 3 seconds.
                    socket.soTimeout = 3000
                    socket.send(DatagramPacket(query, query.size, InetSocketAddress(server, 53)))
                    // A datagram longer than 4096 bytes is truncated to this buffer.
                    val answer = ByteArray(4096)
                    val packet = DatagramPacket(answer, answer.size)
                    socket.receive(packet)
                    // Only the received length is copied, e.g. a 120-byte answer yields 120 bytes.
                    return@withContext answer.copyOf(packet.length)
                } catch (_: IOException) {
                    // следующий резолвер сети
                } finally {
                    // Runs on every path, including the early return with an answer.
                    socket.close()
                }
            }
            // Reached when every resolver failed or none existed.
            null
        }

    /** Вывести сокет мимо VPN-маршрутизации. */
    fun protect(socket: Socket) {
        service.protect(socket)
    }

    /** Разрешить хост через DNS реальной сети телефона, предпочитая IPv4. */
    fun resolveDirect(host: String): InetAddress? {
        val network = underlying() ?: return null
        return runCatching {
            // IPv4 addresses have 4 bytes; otherwise the first address of any family is used, and
            // a lookup exception yields null.
            network.getAllByName(host).let { all ->
                all.firstOrNull { it.address.size == 4 } ?: all.firstOrNull()
            }
        }.getOrNull()
    }

}
