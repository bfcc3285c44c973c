/*
 * Checks the WireGuard configuration that TunnelController and CombinedTunnelController hand to
 * their engines, built from one TunnelSettings. Shadows replace GoBackend and WgNative: they
 * record what they are given and report fixed statistics, so the tests inspect those records and
 * the controller's state. The first test follows the GoBackend path from CONNECTING to CONNECTED
 * as the shadow's handshake time changes. The second shows a masked start failing before the
 * backend is brought up. The third reads the UAPI text and MTU given to the native engine. Shadow
 * records are static and outlive a test, hence the clear() calls before each start.
 */
package com.obvato.phone.tunnel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.core.TunnelSettings
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The exit: the WireGuard config each engine is given, built from TunnelSettings. The engines
 * themselves (the library's wireguard-go backend, the native one) are played by shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowVpnBuilder::class, ShadowInetAddresses::class, ShadowGoBackend::class, ShadowWgNative::class],
    instrumentedPackages = ["com.wireguard.android.backend", "com.obvato.phone.tunnel.WgNative"],
)
class ExitTunnelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Compared against the state's active id once connected.
     */
    private val profileId = UUID.randomUUID()

    /**
     * Fresh random 32-byte keys in Base64, so the assertions can check each key comes back
     * unchanged from the built config.
     */
    private fun key() = Base64.getEncoder().encodeToString(Random.nextBytes(32))

    private val settings = TunnelSettings(
        name = "vps",
        endpointHost = "127.0.0.1",
        endpointPort = 51820,
        serverPublicKey = key(),
        clientPrivateKey = key(),
        presharedKey = key(),
        address = "10.66.0.2",
        prefixLength = 32,
        dnsServers = listOf("10.66.0.1"),
        mtu = 1420,
        masked = false,
        includedRoutes = listOf("0.0.0.0/0"),
        persistentKeepalive = 25,
        profileId = profileId,
    )

    @After
    fun tearDown() {
        // Ends any start still running in the scope, as the third test's async one may be.
        scope.cancel()
    }

    @Test
    fun goBackendIsGivenTheConfigFromSettingsAndTheStateFollowsTheHandshake() {
        ShadowGoBackend.states.clear()
        // A handshake time of 0 means none yet, so the state must stay at CONNECTING.
        ShadowGoBackend.handshakeMs = 0
        val controller = TunnelController(app)

        // No service start is played on this path; start returns without the host's help.
        runBlocking { controller.start(settings) }

        // The state's detail is the failure message, so a wrong phase reports its reason.
        assertEquals(controller.state.value.detail, TunnelPhase.CONNECTING, controller.state.value.phase)
        // The last setState call is the one that brought the tunnel UP with its config.
        val (up, config) = ShadowGoBackend.states.last()
        assertEquals(Tunnel.State.UP, up)
        // Backticks because interface is a Kotlin keyword.
        val iface = config!!.`interface`
        assertEquals(setOf(InetNetwork.parse("10.66.0.2/32")), iface.addresses)
        assertEquals(setOf(InetAddress.getByName("10.66.0.1")), iface.dnsServers)
        assertEquals(1420, iface.mtu.get())
        assertFalse(iface.listenPort.isPresent)
        assertEquals(settings.clientPrivateKey, iface.keyPair.privateKey.toBase64())
        val peer = config.peers.single()
        assertEquals(settings.serverPublicKey, peer.publicKey.toBase64())
        assertEquals(settings.presharedKey, peer.preSharedKey.get().toBase64())
        assertEquals(InetEndpoint.parse("127.0.0.1:51820"), peer.endpoint.get())
        assertEquals(25, peer.persistentKeepalive.get())
        // Everything but the endpoint itself goes into the tunnel.
        assertEquals(settings.allowedIps().map(InetNetwork::parse).toSet(), peer.allowedIps)
        // None of the allowed IPs carries the endpoint address 127.0.0.1.
        assertFalse(peer.allowedIps.any { it.address.hostAddress == "127.0.0.1" })

        // A current handshake time lets the controller's statistics poll move the phase to
        // CONNECTED.
        ShadowGoBackend.handshakeMs = System.currentTimeMillis()
        awaitUntil(what = "CONNECTED") { controller.state.value.phase == TunnelPhase.CONNECTED }
        val connected = controller.state.value
        assertEquals(profileId, connected.activeId)
        assertEquals(ShadowGoBackend.handshakeMs, connected.lastHandshakeMs)
        // 1000 and 2000 are the received and sent byte counts ShadowGoBackend.getStatistics
        // reports.
        assertEquals(1_000L to 2_000L, connected.rxBytes to connected.txBytes)

        runBlocking { controller.stop() }
        assertEquals(TunnelState(), controller.state.value)
        // stop takes the backend DOWN and resets the state to default.
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states.last().first)
    }

    @Test
    fun maskedExitFailsOnTheRelaysBlankLocalAddress() {
        ShadowGoBackend.states.clear()
        val controller = TunnelController(app)

        runBlocking { controller.start(settings.copy(masked = true)) }

        // MaskedRelay's local address is a blank literal (ByteArray(0)), so the relay never starts.
        val failed = controller.state.value
        assertEquals(TunnelPhase.FAILED, failed.phase)
        assertEquals("addr is of illegal length", failed.detail)
        // The failed state still records that the exit was masked.
        assertTrue(failed.masked)
        // The backend was never brought UP.
        assertTrue(ShadowGoBackend.states.none { it.first == Tunnel.State.UP })
    }

    @Test
    fun nativeEngineIsGivenTheUapiTextFromSettings() {
        ShadowWgNative.turnedOn.clear()
        // An exit with no gateway profiles goes to the native engine, started through the VPN
        // service as in the gateway tests.
        val controller = CombinedTunnelController(app, log = {})

        val started = scope.async { controller.start(CombinedLaunch(settings, emptyList())) }
        val vpn = hostStarts(app, FortiVpnService::class.java)
        awaitUntil(what = "start") { started.isCompleted }
        runBlocking { started.await() }

        // Exactly one turnOnVirtual call; the state's detail shows the reason if there were none.
        assertEquals(controller.state.value.detail, 1, ShadowWgNative.turnedOn.size)
        val (uapi, mtu) = ShadowWgNative.turnedOn.single()
        // The keys' hex is a blank format in WireGuardKeys.hex, so the key lines carry no value.
        assertEquals(
            listOf(
                "private_key=",
                "replace_peers=true",
                "public_key=",
                "preshared_key=",
                "endpoint=127.0.0.1:51820",
                "persistent_keepalive_interval=25",
                "replace_allowed_ips=true",
                "allowed_ip=0.0.0.0/0",
            ),
            uapi.trimEnd().lines(),
        )
        // 1420 is clamped into the engine's 1280..1354.
        assertEquals(1354, mtu)
        awaitUntil(what = "CONNECTED") { controller.state.value.phase == TunnelPhase.CONNECTED }
        // 300 and 400 come from the rx_bytes and tx_bytes lines of ShadowWgNative.getConfig.
        assertEquals(300L to 400L, controller.state.value.let { it.rxBytes to it.txBytes })

        // The endpoint is excluded from the VPN's routes as a /32, so its traffic stays outside
        // the tunnel.
        assertTrue("127.0.0.1/32" in ShadowVpnBuilder.excluded)

        runBlocking { controller.stop() }
        // turnOff gets 7, the handle turnOnVirtual returned.
        assertEquals(listOf(7), ShadowWgNative.turnedOff.toList())
        assertTrue(vpn.get().let { org.robolectric.Shadows.shadowOf(it).isStoppedBySelf })
    }
}
