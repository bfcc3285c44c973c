package com.obvato.phone.tunnel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.core.InternalTunnelConfiguration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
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
import stubs.gateway.FortiGatewayStandIn
import stubs.gateway.GatewaySettings
import stubs.gateway.GatewayUser

/** One gateway on its own interface against the stand-in gateway, with Robolectric as the host. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnBuilder::class])
class InternalTunnelControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Started when the test instance is built and closed in tearDown; it accepts only anna/secret.
     */
    private val gateway = FortiGatewayStandIn(GatewaySettings(listOf(GatewayUser("anna", "secret")))).start()

    @After
    fun tearDown() {
        scope.cancel()
        gateway.close()
    }

    @Test
    fun oneGatewayConnectsAndStops() {
        val log = CopyOnWriteArrayList<String>()
        // The log lines go into the wait messages, so a timeout shows how far the controller got.
        val controller = InternalTunnelController(app, { log += it })
        val profile = InternalTunnelConfiguration(
            profileId = UUID.randomUUID(),
            host = "127.0.0.1",
            port = gateway.port,
            username = "anna",
            password = "secret",
            trustedCertificates = listOf(gateway.fingerprint),
            includedRoutes = listOf("10.212.0.0/16"),
        )

        // start waits for the VPN service, so it runs in the scope while the test thread plays the
        // host.
        val started = scope.async { controller.start(profile) }
        hostStarts(app, FortiVpnService::class.java)
        awaitUntil(what = "start, log: $log") { started.isCompleted }
        // Rethrows any exception start threw.
        runBlocking { started.await() }

        // Connection follows the start, so this polls for the CONNECTED phase.
        awaitUntil(what = "CONNECTED, log: $log") { controller.state.value.phase == TunnelPhase.CONNECTED }
        assertEquals(profile.profileId, controller.state.value.activeId)
        assertTrue(controller.isRunning())
        assertTrue("10.212.0.0/16" in ShadowVpnBuilder.routes)
        // The server sees exactly one tunnel from this controller.
        assertEquals(1, gateway.openTunnels().size)

        runBlocking { controller.stop() }
        // stop resets the state to a default TunnelState.
        assertEquals(TunnelState(), controller.state.value)
        // The server ends the tunnel asynchronously, hence the poll.
        awaitUntil(what = "the gateway's tunnel to end") { gateway.openTunnels().isEmpty() }
    }

    @Test
    fun aVpnServiceThatNeverStartsFailsTheStart() {
        val controller = InternalTunnelController(app, {})
        val profile = InternalTunnelConfiguration(
            profileId = UUID.randomUUID(), host = "127.0.0.1", port = gateway.port, username = "anna", password = "secret",
            trustedCertificates = listOf(gateway.fingerprint), includedRoutes = listOf("10.212.0.0/16"),
        )
        // The host never hands the service its prepare intent: after ten seconds the start fails.
        runBlocking { controller.start(profile) }
        assertEquals(TunnelPhase.FAILED, controller.state.value.phase)
        // A failed start leaves nothing running.
        assertFalse(controller.isRunning())
    }
}
