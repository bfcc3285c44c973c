/*
 * Runs a single WireGuard tunnel on Android. Start validates the settings and can launch a local
 * relay that the peer endpoint is pointed at. It then builds a WireGuard Config, brings the tunnel
 * up with limited retries, and starts a network watcher and a polling monitor. Each start and stop
 * runs under one lock and first tears down whatever an earlier run left: monitor, watcher, tunnel
 * and relay. Progress appears in a StateFlow of TunnelState, which the monitor refreshes every two
 * seconds from backend statistics, and in a bounded log exposed as a second StateFlow.
 */
package com.obvato.phone.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.obvato.phone.core.MaskedRelay
import com.obvato.phone.core.TunnelSettings
import com.obvato.phone.core.tr
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetAddresses
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the userspace WireGuard tunnel through [GoBackend], optionally
 * routing the peer traffic through a local [MaskedRelay].
 *
 * [GoBackend.getStatistics] supplies the handshake time, rx and tx that the
 * published state reports.
 */
class TunnelController(
    private val context: Context,
    private val onNetworkChanged: () -> Unit = {}
) {
    // SupervisorJob keeps a failure in one launched coroutine, such as the monitor or a relay
    // rebind, from cancelling the scope for the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Every setState and getStatistics call gets this same object, so the backend always addresses
    // one tunnel by name. Backend state callbacks are ignored because the monitor derives the
    // published phase from statistics instead.
    private val tunnel = object : Tunnel {
        override fun getName() = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {}
    }

    // Created on first use.
    private var backendInstance: GoBackend? = null
    // Built from the application context rather than the passed context, then reused by every
    // later start and stop.
    private fun getBackend(): GoBackend =
        backendInstance ?: GoBackend(context.applicationContext).also { backendInstance = it }

    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    private val _logLines = MutableStateFlow<List<String>>(emptyList())
    val logLines: StateFlow<List<String>> = _logLines.asStateFlow()
    // Holds at most 300 entries. log locks on the deque itself rather than operation, because log
    // runs both inside start and stop and from monitor and rebind coroutines.
    private val log = ArrayDeque<String>()

    // Serializes start and stop.
    private val operation = Any()

    private var monitor: Job? = null
    private var network: UnderlyingNetworkWatcher? = null
    private var relay: MaskedRelay? = null

    /** Non-null while the user still has to approve the VPN. */
    fun permissionIntent(): Intent? = GoBackend.VpnService.prepare(context)

    // When the 301st entry arrives, the oldest is dropped. A fresh list copy is then published, so
    // collectors hold a snapshot rather than the deque that is being changed.
    fun log(line: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        val entry = "$stamp $line"
        synchronized(log) {
            log.addLast(entry)
            while (log.size > 300) log.removeFirst()
            _logLines.value = log.toList()
        }
    }

    /** Brings the tunnel up, or leaves a FAILED state with the reason. */
    suspend fun start(settings: TunnelSettings) = withContext(Dispatchers.IO) {
        // A concurrent stop or second start waits here. stopLocked clears the previous tunnel,
        // relay and monitor before anything new is created.
        synchronized(operation) {
        stopLocked()

        // Validation happens after stopLocked, so invalid settings still tear down any earlier
        // tunnel. The state then shows FAILED rather than idle.
        val problems = settings.problems()
        if (problems.isNotEmpty()) {
            // All problems go into detail, one per line. Nothing has been brought up at this
            // point.
            return@synchronized fail(settings, problems.joinToString("\n"))
        }
        // Checks that the package declares the backend's VPN service before any bring-up is
        // attempted.
        if (!backendServiceDeclared()) {
            return@synchronized fail(
                settings,
                tr("В этой сборке нет библиотеки WireGuard (libcontour-wg.so): выход не запустить")
            )
        }

        // CONNECTING is published before bring-up so observers see progress. The monitor later
        // promotes it to CONNECTED once a handshake is fresh.
        _state.value = TunnelState(phase = TunnelPhase.CONNECTING, activeId = settings.profileId,
            masked = settings.masked, detail = tr("Подключение…"))

        log("start ${settings.name} → ${settings.endpointHost}:${settings.endpointPort} mask=${settings.masked} mtu=${settings.mtu} мимо=${settings.excludedRoutes.size}")

        try {
            var endpointHost = settings.endpointHost
            var endpointPort = settings.endpointPort
            // A listenPort of 0 leaves the interface without an explicit listen port, because
            // buildConfig only sets it when it is greater than 0.
            var listenPort = 0

            // Start the relay before bring-up so WireGuard dials the local relay.
            if (settings.masked) {
                // WireGuard binds this local port and dials the relay at the port that start
                // returns. The relay forwards traffic to the real endpoint, which is resolved once
                // here. A resolution failure throws and is handled by the catch below.
                listenPort = MaskedRelay.freeLocalPort()
                val resolved = InetAddress.getByName(settings.endpointHost)
                val wrapped = MaskedRelay(resolved, settings.endpointPort, listenPort)
                endpointPort = wrapped.start()
                relay = wrapped
                // The peer now lives here for WireGuard, the relay carries it on.
                endpointHost = "127.0.0.1"
            }

            // If the config fails to parse or bring-up throws, the watcher and monitor are never
            // started, and the catch only needs to undo the relay and the interface.
            bringUp(buildConfig(settings, endpointHost, endpointPort, listenPort))
            watchNetwork()
            startMonitor(settings)
        } catch (e: Throwable) {
            log("ошибка запуска: ${describe(e)}")
            // The relay may already be running when bring-up fails, so it is stopped here.
            // Otherwise it would outlive the failed start until the next stopLocked.
            relay?.stop()
            relay = null
            // Release the interface too.
            runCatching { backendInstance?.setState(tunnel, Tunnel.State.DOWN, null) }
            fail(settings, describe(e))
        }
        }
    }

    suspend fun stop() {
        withContext(Dispatchers.IO) {
            synchronized(operation) {
                stopLocked()
                // The state resets to a default TunnelState so observers no longer see the last
                // profile, counters or failure.
                _state.value = TunnelState()
            }
        }
    }

    // Only CONNECTING and CONNECTED count as running, so a FAILED tunnel reports false.
    fun isRunning() = _state.value.phase == TunnelPhase.CONNECTING ||
        _state.value.phase == TunnelPhase.CONNECTED

    // Retries bring-up while the VPN service is not ready yet
    // (UNABLE_TO_START_VPN), bringing the tunnel down between attempts.
    // Blocks, so it is called from a worker thread.
    private fun bringUp(config: Config) {
        // Trace: the first UNABLE_TO_START_VPN sets attempt to 1, takes the tunnel down and sleeps
        // 1.5 s, and the second does the same with attempt at 2. The third sets attempt to 3 and
        // rethrows. That allows at most three tries, while any other reason is rethrown at once.
        var attempt = 0
        while (true) {
            try {
                getBackend().setState(tunnel, Tunnel.State.UP, config)
                return
            } catch (e: BackendException) {
                attempt++
                if (e.reason != BackendException.Reason.UNABLE_TO_START_VPN || attempt >= 3) {
                    throw e
                }
                log("служба VPN ещё не поднялась, повтор $attempt")
                runCatching { getBackend().setState(tunnel, Tunnel.State.DOWN, null) }
                Thread.sleep(1500)
            }
        }
    }

    // True when the package declares the backend's VPN service.
    private fun backendServiceDeclared() = runCatching {
        // If the service is not declared, the lookup throws and runCatching turns that into false.
        context.packageManager.getServiceInfo(
            ComponentName(context, GoBackend.VpnService::class.java),
            0
        )
        true
    }.getOrDefault(false)

    // A BackendException with a cause message "m" gives "REASON: m", and without a cause just the
    // reason name. Other errors give their message, or the class name if there is none.
    private fun describe(e: Throwable): String = when (e) {
        is BackendException -> "${e.reason}${e.cause?.message?.let { ": $it" }.orEmpty()}"
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun fail(settings: TunnelSettings, message: String) {
        _state.value = TunnelState(
            phase = TunnelPhase.FAILED,
            activeId = settings.profileId,
            masked = settings.masked,
            detail = message
        )
    }

    // The monitor is cancelled first so it stops polling the tunnel being removed. Bringing the
    // tunnel down is wrapped because there may be no tunnel up, which happens on the first start.
    // The relay goes last, after the interface no longer sends to it.
    private fun stopLocked() {
        monitor?.cancel()
        monitor = null
        network?.stop()
        network = null
        runCatching { backendInstance?.setState(tunnel, Tunnel.State.DOWN, null) }
        relay?.stop()
        relay = null
        log("stop")
    }

    private fun buildConfig(
        settings: TunnelSettings,
        endpointHost: String,
        endpointPort: Int,
        listenPort: Int
    ): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(settings.clientPrivateKey)
            .addAddress(InetNetwork.parse("${settings.address}/${settings.prefixLength}"))
            .setMtu(settings.mtu)
            .apply { if (listenPort > 0) setListenPort(listenPort) }
            .apply { settings.dnsServers.forEach { addDnsServer(InetAddresses.parse(it)) } }
            .build()

        val peer = Peer.Builder()
            .parsePublicKey(settings.serverPublicKey)
            .setEndpoint(InetEndpoint.parse("$endpointHost:$endpointPort"))
            .setPersistentKeepalive(settings.persistentKeepalive)
            .apply {
                if (settings.presharedKey.isNotEmpty()) {
                    parsePreSharedKey(settings.presharedKey)
                }
            }
            .apply { settings.allowedIps().forEach { addAllowedIp(InetNetwork.parse(it)) } }
            .build()

        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    private fun startMonitor(settings: TunnelSettings) {
        // Measures how long the tunnel has gone without a fresh handshake, which drives the
        // "server not responding" hint.
        val started = System.currentTimeMillis()
        monitor = scope.launch {
            while (isActive) {
                // If statistics fail, this tick reports zero traffic and no handshake, so the
                // state drops back to CONNECTING.
                val stats = runCatching { getBackend().getStatistics(tunnel) }.getOrNull()
                var rx = 0L
                var tx = 0L
                var handshake = 0L
                if (stats != null) {
                    rx = stats.totalRx()
                    tx = stats.totalTx()
                    // The newest handshake across all peers is kept.
                    for (key in stats.peers()) {
                        stats.peer(key)?.latestHandshakeEpochMillis?.let {
                            if (it > handshake) handshake = it
                        }
                    }
                }
                val now = System.currentTimeMillis()
                // A handshake 60 s ago counts as fresh because it is under 180 s. One 200 s ago
                // does not, so the phase returns to CONNECTING.
                val fresh = handshake > 0 && now - handshake < HANDSHAKE_FRESH_MS

                _state.update { current ->
                    val phase = if (fresh) TunnelPhase.CONNECTED else TunnelPhase.CONNECTING
                    current.copy(
                        phase = phase,
                        connectedSinceMs = when {
                            // The first fresh tick sets the connected-since time and later fresh
                            // ticks keep it. A stale tick clears it, so a reconnect starts a new
                            // timer.
                            fresh -> current.connectedSinceMs ?: now
                            else -> null
                        },
                        lastHandshakeMs = handshake.takeIf { it > 0 },
                        rxBytes = rx,
                        txBytes = tx,
                        detail = when {
                            fresh -> null
                            // After 15 s from start without a fresh handshake, the detail switches
                            // to the server hint.
                            now - started > NO_HANDSHAKE_HINT_MS ->
                                tr("Сервер не отвечает")
                            else -> tr("Подключение…")
                        },
                        relay = relay?.counters
                    )
                }
                // delay is cancellable, so monitor?.cancel() ends the loop at the next wait.
                delay(2_000)
            }
        }
    }

    // Each start creates a new watcher, and stopLocked stops the previous one first.
    private fun watchNetwork() {
        // A loss only notifies the listener. Rebinding happens only when another network appears.
        network = UnderlyingNetworkWatcher(context, ::log, onChange = { lost ->
            onNetworkChanged()
            if (!lost) {
                // Move the relay's own socket onto the new network.
                scope.launch(Dispatchers.IO) {
                    // Runs on IO because rebinding the relay's socket is blocking work. Failures
                    // are swallowed so the watcher keeps running.
                    log("сеть сменилась")
                    runCatching { relay?.rebind() }
                }
            }
        }).also { it.start() }
    }

    private companion object {
        // A handshake older than this no longer counts as connected.
        const val HANDSHAKE_FRESH_MS = 180_000L
        /**
         * The time from start after which a missing handshake is reported as the server not
         * responding.
         */
        const val NO_HANDSHAKE_HINT_MS = 15_000L
        const val TUNNEL_NAME = "contour"
    }
}
