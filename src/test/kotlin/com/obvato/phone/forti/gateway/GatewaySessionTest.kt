package com.obvato.phone.forti.gateway

import com.obvato.phone.core.IPv4Network
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck
import com.obvato.phone.forti.DnsProbe
import com.obvato.phone.forti.FortiTlsTrust
import com.obvato.phone.forti.GatewayCertificateProbe
import com.obvato.phone.forti.GatewayHost
import com.obvato.phone.forti.GatewayLink
import com.obvato.phone.forti.GatewayState
import com.obvato.phone.forti.InternalTunnelException
import com.obvato.phone.forti.InternalTunnelRunner
import com.obvato.phone.forti.IpUdp
import com.obvato.phone.forti.TlsFortiConnector
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.gateway.FortiGatewayStandIn
import stubs.gateway.GatewaySettings
import stubs.gateway.GatewayUser
import stubs.gateway.Ip
import stubs.gateway.PppTunnel
import stubs.gateway.StandInTunnelPlatform

/**
 * A gateway session end to end: the project's runner, FortiTunnelClient and TlsFortiConnector
 * against the stand-in FortiGate on 127.0.0.1 (stubs/gateway).
 */
class GatewaySessionTest {
    /**
     * A password with a space, a non-ASCII letter, & and =, which the login still has to carry
     * intact for ann to be accepted.
     */
    private val password = "s cré&=t"
    private val gateway = FortiGatewayStandIn(
        GatewaySettings(
            users = listOf(GatewayUser("ann", password, "staff")),
            pool = "10.211.0.10-10.211.0.12",
            dnsServers = listOf("10.211.0.53", "10.211.0.54"),
            names = mapOf("wiki.corp" to "172.16.5.5"),
            splitRoutes = listOf("10.211.0.0/16"),
        ),
    ).start()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched for the same
     * test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clientLog = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() {
        scope.cancel()
        gateway.close()
    }

    private fun config(
        password: String = this.password,
        pins: List<String> = listOf(gateway.fingerprint),
        routes: List<String> = listOf("10.211.0.0/16"),
    ) = InternalTunnelConfiguration(
        profileId = UUID.randomUUID(), name = "corp", host = "127.0.0.1", port = gateway.port,
        username = "ann", password = password, realm = "staff", trustedCertificates = pins,
        includedRoutes = routes, domains = listOf("wiki.corp"),
    )

    /** Polls [value] until it gives non-null, failing with both sides' logs after [seconds]. */
    private fun <T : Any> waitFor(what: String, seconds: Long = 10, value: () -> T?): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            // A non-null value ends the wait at once; otherwise it checks again after 50 ms until
            // the deadline.
            value()?.let { return it }
            Thread.sleep(50)
        }
        // The timeout message carries both logs so a failed wait shows how far each side got.
        throw AssertionError("timed out waiting for $what\ngateway:\n${gateway.log.joinToString("\n")}\nclient:\n${clientLog.joinToString("\n")}")
    }

    /**
     * singleOrNull stays null while no tunnel or more than one is open, so the wait ends only when
     * exactly one is open.
     */
    private fun upTunnel(): PppTunnel = waitFor("a tunnel up") { gateway.openTunnels().singleOrNull() }

    /** What the combined tunnel would get from the link. */
    private class Host : GatewayHost {
        /**
         * Callbacks come from client coroutines on IO threads, so each record is a concurrent
         * queue, list or counter.
         */
        val connected = LinkedBlockingQueue<Triple<String, List<String>, Int>>()
        val packets = LinkedBlockingQueue<ByteArray>()
        val learned = CopyOnWriteArrayList<String>()
        val states = CopyOnWriteArrayList<GatewayState>()
        val disconnects = AtomicInteger()
        override fun gatewayConnected(address: ByteArray, dns: List<String>, mtu: Int) {
            connected += Triple(Ip.text(Ip.of(address)), dns, mtu)
        }
        override fun gatewayDisconnected() { disconnects.incrementAndGet() }
        override fun gatewayPacket(packet: ByteArray) { packets += packet }
        override fun gatewayLearned(addresses: List<String>) { learned += addresses }
        override fun gatewayState(state: GatewayState, detail: String?) { states += state }
    }

    /** An ICMP echo request with [id], checksums by the project's IpUdp. */
    private fun ping(source: String, destination: String, id: Int): ByteArray {
        // An ICMP echo request (type 8), with the id in bytes 4 to 5, sequence 7 and a text
        // payload; its checksum goes big-endian into bytes 2 to 3.
        val icmp = byteArrayOf(8, 0, 0, 0, (id shr 8).toByte(), id.toByte(), 0, 7) + "stand-in".toByteArray()
        IpUdp.checksum(icmp).let { icmp[2] = (it shr 8).toByte(); icmp[3] = it.toByte() }
        // An IPv4 header with IHL 5, TTL 64 and protocol 1. Only the low byte of the total length
        // is set, which holds while the packet stays under 256 bytes.
        val ip = byteArrayOf(0x45, 0, 0, (20 + icmp.size).toByte(), 0, 1, 0, 0, 64, 1, 0, 0) +
            Ip.bytes(Ip.parse(source)) + Ip.bytes(Ip.parse(destination))
        // The header checksum is taken before the ICMP bytes are appended, so it covers only the
        // 20 header bytes.
        IpUdp.checksum(ip).let { ip[10] = (it shr 8).toByte(); ip[11] = it.toByte() }
        return ip + icmp
    }

    @Test(timeout = 30_000)
    fun `the probe shows the stand-in's certificate as unknown, and pinning it in the wizard lets the profile connect`() = runBlocking {
        val start = InternalWizardState(profile = InternalProfile(host = "127.0.0.1", port = gateway.port, username = "ann"))
        val (probing, request) = start.beginProbe()
        val check = GatewayCertificateProbe.run(request!!.host, request.port)
        assertEquals(CertificateCheck.Unknown(gateway.fingerprint), check)
        val probed = probing.finishProbe(check, request)
        assertFalse(probed.certificateReady)

        val pinned = probed.trust((check as CertificateCheck.Unknown).digest)
        assertTrue(pinned.certificateReady)
        val profile = InternalTunnelConfiguration(pinned.assembledProfile, password)
        // Connecting with the assembled profile's pins has to succeed; the stream is closed
        // straight away because only the handshake matters here.
        TlsFortiConnector().connect("127.0.0.1", gateway.port, FortiTlsTrust.PinnedAnyOf(profile.pinnedFingerprints)).close()
    }

    @Test(timeout = 60_000)
    fun `a session through GatewayLink opens PPP with the pool address and the gateway's DNS, carries packets, keeps alive and comes back after the gateway ends it`() {
        val host = Host()
        // A fixed 300 ms retry delay keeps the reconnect after the gateway's terminate well inside
        // the test timeout.
        val link = GatewayLink(config(), TlsFortiConnector(), scope, log = { clientLog += it }, retryDelay = { _, _, _ -> 300L })
        link.attach(host)
        link.start()

        val (address, dns, mtu) = waitFor("gatewayConnected") { host.connected.poll() }
        assertEquals("10.211.0.10", address)
        assertEquals(listOf("10.211.0.53", "10.211.0.54"), dns)
        assertEquals(gateway.settings.mru, mtu)
        waitFor("CONNECTED") { link.state.takeIf { it == GatewayState.CONNECTED } }
        val tunnel = upTunnel()
        assertEquals(1354, tunnel.clientMru)
        // The split domain was resolved through the gateway's DNS, the runner's probe pinged the gateway.
        assertEquals(listOf("172.16.5.5"), waitFor("a learned address") { host.learned.toList().takeIf { it.isNotEmpty() } })
        waitFor("the runner's ICMP probe answered") { gateway.log.firstOrNull { "id 0xc0de" in it } }

        // A packet each way: ours is answered by the gateway, and one from the network behind it arrives.
        val echo = ping("10.211.0.10", gateway.settings.peerAddress, 0x0101)
        link.submit(echo)
        val reply = waitFor("the echo reply") { host.packets.poll() }
        // Type 0 at byte 20 is an echo reply, its source is the gateway's peer address, and
        // everything from byte 24 on (id, sequence and payload) comes back unchanged.
        assertEquals(0, reply[20].toInt())
        assertEquals(Ip.parse(gateway.settings.peerAddress), Ip.of(reply, 12))
        assertArrayEquals(echo.copyOfRange(24, echo.size), reply.copyOfRange(24, reply.size))
        val fromNetwork = ping("172.16.5.5", "10.211.0.10", 0x0202)
        tunnel.send(fromNetwork)
        assertArrayEquals(fromNetwork, waitFor("the packet from the network") { host.packets.poll() })
        // tx equals the size of this one echo, so the runner's own probe and keepalive packets are
        // not counted in it.
        assertEquals(echo.size.toLong(), link.tx)

        // The runner's LCP keepalive goes every 15 s.
        waitFor("an LCP echo", seconds = 20) { tunnel.keepalivesAnswered.get().takeIf { it > 0 } }

        tunnel.terminate("maintenance")
        waitFor("the Terminate-Ack") { gateway.log.firstOrNull { "acknowledged the end" in it } }
        // After the gateway ends the session, the link logs in again and opens a second tunnel;
        // the host sees one disconnect and then the same pool address again.
        waitFor("the second tunnel") { gateway.tunnelsOpened.get().takeIf { it == 2 } }
        assertEquals(1, host.disconnects.get())
        assertEquals("10.211.0.10", waitFor("gatewayConnected again") { host.connected.poll() }.first)
        // The last two states must be RECONNECTING and then CONNECTED, which shows the reconnect
        // went through the link's reconnect state.
        waitFor("CONNECTED again") { host.states.takeIf { it.takeLast(2) == listOf(GatewayState.RECONNECTING, GatewayState.CONNECTED) } }
        assertEquals(2, gateway.logins.get())

        // stop suspends until the link has said goodbye, which the gateway's log confirms.
        runBlocking { withTimeout(10_000) { link.stop() } }
        waitFor("the goodbye") { gateway.log.firstOrNull { "ann ended the session" in it } }
    }

    @Test(timeout = 60_000)
    fun `the runner of a profile of its own sets up the tun from the gateway's answers and splits DNS through it`() {
        val platform = StandInTunnelPlatform()
        val runner = InternalTunnelRunner(
            config(routes = listOf("192.168.77.0/24")), TlsFortiConnector(), platform, scope,
            onState = { _, _ -> }, record = { clientLog += it },
        )
        // start returns only once the tun has been established, so platform.established can be
        // read straight afterwards.
        runBlocking { withTimeout(30_000) { runner.start() } }

        val spec = platform.established.single()
        assertEquals("10.211.0.10", Ip.text(Ip.of(spec.address)))
        assertEquals(1354, spec.mtu)
        assertEquals(
            listOf("192.168.77.0/24", "10.211.0.53/32", "10.211.0.54/32", "172.16.5.5/32", "100.127.0.53/32").map { IPv4Network.parse(it) },
            spec.routes,
        )
        assertEquals("100.127.0.53", Ip.text(Ip.of(spec.dnsAddress!!)))

        val device = platform.device!!
        val echo = ping("10.211.0.10", gateway.settings.peerAddress, 0x0303)
        device.fromApps.trySend(echo)
        val reply = runBlocking { withTimeout(10_000) { device.toApps.receive() } }
        assertEquals(Ip.parse(gateway.settings.peerAddress), Ip.of(reply, 12))
        assertEquals(0, reply[20].toInt())

        // An app asks the tunnel's resolver; the gateway's DNS answers through it.
        val query = DnsProbe.question("wiki.corp", 0x4242)!!
        device.fromApps.trySend(IpUdp.build(Ip.bytes(Ip.parse("10.211.0.10")), 33333, Ip.bytes(Ip.parse("100.127.0.53")), 53, query))
        val answer = IpUdp.parse(runBlocking { withTimeout(10_000) { device.toApps.receive() } })!!
        assertEquals("100.127.0.53", Ip.text(Ip.of(answer.source)))
        assertEquals(53, answer.sourcePort)
        assertEquals(33333, answer.destinationPort)
        assertEquals(listOf("172.16.5.5"), DnsProbe.parseResponse(answer.payload)!!.addresses)

        runBlocking { withTimeout(10_000) { runner.stop() } }
        waitFor("the goodbye") { gateway.log.firstOrNull { "ann ended the session" in it } }
    }

    @Test(timeout = 30_000)
    fun `refused credentials and a certificate the profile did not pin end the link in the fatal errors the UI shows`() {
        val refused = GatewayLink(config(password = "wrong"), TlsFortiConnector(), scope, log = { clientLog += it })
        refused.start()
        waitFor("FAILED") { refused.state.takeIf { it == GatewayState.FAILED } }
        // A wrong password leaves the link FAILED with a failure text that starts with [auth],
        // which display turns into the login error the UI shows.
        assertTrue(refused.failure!!.startsWith("[auth]"))
        assertEquals(tr("Неверное имя пользователя или пароль"), InternalTunnelException.display(refused.failure!!))
        assertEquals(1, gateway.refusedLogins.get())

        val unpinned = GatewayLink(config(pins = listOf("ab".repeat(32))), TlsFortiConnector(), scope, log = { clientLog += it })
        unpinned.start()
        waitFor("FAILED") { unpinned.state.takeIf { it == GatewayState.FAILED } }
        assertEquals(gateway.fingerprint, InternalTunnelException.certificateFingerprint(unpinned.failure!!))
    }
}
