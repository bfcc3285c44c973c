package com.obvato.phone.tunnel

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.Network
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.L10n
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.gateway.FortiGatewayStandIn
import stubs.gateway.GatewaySettings
import stubs.gateway.GatewayUser

/** A gateway-only combined run against the stand-in gateway, with Robolectric as the host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnBuilder::class])
class CombinedTunnelControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Its own Job lets tearDown cancel the state collector and any start still pending.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Copy-on-write lists and atomics because the controller's callbacks may run on other threads
     * while the test thread reads them.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Phases in the order the collector saw them; the first test uses it to check that CONNECTING
     * came before CONNECTED.
     */
    private val phases = CopyOnWriteArrayList<TunnelPhase>()
    private val revoked = AtomicInteger()
    private val networkChanges = AtomicInteger()
    private lateinit var gateway: FortiGatewayStandIn
    private lateinit var gatewayProfile: InternalTunnelConfiguration
    private lateinit var controller: CombinedTunnelController

    @Before
    fun setUp() {
        L10n.current = AppLanguage.RU // the notification text is checked in the app's own language
        // The server accepts the single user anna/secret; its port and certificate fingerprint
        // feed the profile.
        gateway = FortiGatewayStandIn(GatewaySettings(listOf(GatewayUser("anna", "secret")))).start()
        gatewayProfile = InternalTunnelConfiguration(
            profileId = UUID.randomUUID(),
            name = "office",
            host = "127.0.0.1",
            port = gateway.port,
            username = "anna",
            password = "secret",
            trustedCertificates = listOf(gateway.fingerprint),
            includedRoutes = listOf("10.211.0.0/16"),
        )
        controller = CombinedTunnelController(
            app,
            log = { log += it },
            onRevoked = { revoked.incrementAndGet() },
            onNetworkChanged = { networkChanges.incrementAndGet() },
        )
        // Unconfined runs the collector at once in setUp, so it is subscribed before any start and
        // records the initial phase too.
        scope.launch(Dispatchers.Unconfined) { controller.state.collect { phases += it.phase } }
    }

    @After
    fun tearDown() {
        // Stopping before the server closes lets the controller end its links while the server is
        // still listening; runBlocking because stop suspends.
        runBlocking { controller.stop() }
        scope.cancel()
        gateway.close()
    }

    /** Starts the launch, plays the host starting the VPN service, and waits for CONNECTED. */
    private fun launchConnected(): ServiceController<FortiVpnService> {
        // start suspends until the VPN service comes up, so it runs apart from the test thread,
        // which must play the host meanwhile.
        val started = scope.async { controller.start(CombinedLaunch(null, listOf(gatewayProfile))) }
        val vpn = hostStarts(app, FortiVpnService::class.java)
        // awaitUntil idles the main looper while polling, so main-thread work the start depends on
        // can run; await then rethrows any failure of start.
        awaitUntil(what = "start") { started.isCompleted }
        runBlocking { started.await() }
        // A finished start does not mean connected; the phase reaches CONNECTED later.
        awaitUntil(what = "CONNECTED, log: $log") { controller.state.value.phase == TunnelPhase.CONNECTED }
        return vpn
    }

    @Test
    fun gatewayLaunchConnectsShowsTheNotificationAndStops() {
        launchConnected()

        val state = controller.state.value
        assertEquals(setOf(gatewayProfile.profileId), state.activeIds)
        assertEquals(TunnelPhase.CONNECTED, state.forConnection(gatewayProfile.profileId).phase)
        // indexOf gives -1 for a missing phase, so the range check fails unless CONNECTING was
        // recorded at an index below CONNECTED's.
        assertTrue(phases.indexOf(TunnelPhase.CONNECTING) in 0 until phases.indexOf(TunnelPhase.CONNECTED))
        assertEquals(1, gateway.openTunnels().size)
        assertTrue("10.211.0.0/16" in ShadowVpnBuilder.routes)

        // The collector's part (NotificationCollector): show while on, hide when off.
        TunnelKeeperService.show(app, gatewayProfile.name, TunnelNotificationText.of(state))
        // show only requests the keeper service; hostStarts creates and starts it, which posts the
        // notification.
        val keeper = hostStarts(app, TunnelKeeperService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.allNotifications.single()
        assertEquals("office", shown.extras.getString(Notification.EXTRA_TITLE))
        // The Russian text follows from L10n.current set in setUp.
        assertEquals("Подключено", shown.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        runBlocking { controller.stop() }
        // After stop the state equals a default TunnelState.
        assertEquals(TunnelState(), controller.state.value)
        TunnelKeeperService.hide(app)
        // Robolectric records the stop request that hide sends.
        assertEquals(TunnelKeeperService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The notification only disappears once the host destroys the service.
        keeper.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
        // The server ends its tunnel asynchronously, so this polls.
        awaitUntil(what = "the gateway's tunnel to end") { gateway.openTunnels().isEmpty() }
    }

    @Test
    fun vpnRevokeStopsTheRun() {
        val vpn = launchConnected()

        // Plays the system revoking VPN permission.
        vpn.get().onRevoke()

        awaitUntil(what = "the revoke to be reported") { revoked.get() == 1 }
        assertEquals(TunnelState(), controller.state.value)
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf)
        assertTrue("система отозвала VPN" in log)
        awaitUntil(what = "the gateway's tunnel to end") { gateway.openTunnels().isEmpty() }
    }

    @Test
    fun networkChangeReconnectsTheLinks() {
        launchConnected()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The controller registered exactly one network callback during start; single() fails
        // otherwise.
        val watcher = connectivity.networkCallbacks.single()
        val wifi: Network = ShadowNetwork.newInstance(101)
        val mobile: Network = ShadowNetwork.newInstance(102)

        // The network found at start is no change; a different one is.
        watcher.onAvailable(wifi)
        // Reporting the network in use at start does not count as a change.
        assertEquals(0, networkChanges.get())
        watcher.onAvailable(mobile)

        assertEquals(1, networkChanges.get())
        // tunnelsOpened counts every tunnel ever opened, so 2 means the reconnect opened a new
        // one.
        awaitUntil(what = "a second tunnel, log: $log") { gateway.tunnelsOpened.get() == 2 }
        awaitUntil(what = "CONNECTED again") { controller.state.value.phase == TunnelPhase.CONNECTED }
        assertTrue("сеть сменилась" in log)
    }
}
