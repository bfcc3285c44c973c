/*
 * Runs one internal tunnel session at a time. `start` checks the configuration, brings up the VPN
 * service, a network watcher and a runner, then reports progress through `state`. A mutex makes
 * `start`, `stop`, system revocation and gateway-failure teardown run one after another, so
 * `runner`, `network` and `monitor` are replaced together. Gateway callbacks become tunnel phases,
 * network changes force a reconnect, and a once-a-second monitor copies the byte counters into the
 * state.
 */
package com.obvato.phone.tunnel

import android.content.Context
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.tr
import com.obvato.phone.forti.GatewayState
import com.obvato.phone.forti.InternalTunnelRunner
import com.obvato.phone.forti.TlsFortiConnector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InternalTunnelController(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onRevoked: () -> Unit = {},
) {
    // SupervisorJob keeps the scope alive when one child fails, so a failed reconnect, monitor or
    // teardown coroutine does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    private var runner: InternalTunnelRunner? = null

    // Set only while the runner's start call is in progress. `stop` reads it without taking the
    // lock, so it can abort a connection attempt while `start` still holds the lock.
    @Volatile
    private var starting: InternalTunnelRunner? = null

    private var monitor: Job? = null
    private var network: UnderlyingNetworkWatcher? = null
    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()
    // Only CONNECTING and CONNECTED count as running. PAUSED, FAILED and the default state do not.
    fun isRunning(): Boolean = _state.value.phase == TunnelPhase.CONNECTING ||
        _state.value.phase == TunnelPhase.CONNECTED

    suspend fun start(configuration: InternalTunnelConfiguration) {
        lock.withLock {
            // The previous session is torn down but the service is kept, because a new session
            // follows at once. The service is stopped explicitly only when validation fails below.
            stopLocked(true)
            // Every problem found goes into the FAILED detail, one per line, and no connection is
            // attempted.
            val problems = configuration.problems()
            if (problems.isNotEmpty()) {
                _state.value = TunnelState(
                    TunnelPhase.FAILED,
                    configuration.profileId,
                    detail = problems.joinToString("\n"),
                )
                FortiVpnService.stop(context)
                return
            }
            _state.value = TunnelState(
                TunnelPhase.CONNECTING,
                configuration.profileId,
                detail = tr("Подключение…"),
            )
            log(
                "internal start ${configuration.name} → ${configuration.host}:${configuration.port} " +
                    "сетей=${configuration.includedRoutes.size} доменов=${configuration.domains.size}",
            )
            try {
                val service = FortiVpnService.start(context)
                val networkWatcher = UnderlyingNetworkWatcher(context, log) { lost ->
                    networkChanged(lost)
                }
                network = networkWatcher
                val platform = AndroidTunnelPlatform(
                    context = context,
                    service = service,
                    log = log,
                    preferred = { networkWatcher.current },
                )
                val next = InternalTunnelRunner(
                    config = configuration,
                    connector = TlsFortiConnector(
                        protect = platform::protect,
                        resolve = platform::resolveDirect,
                    ),
                    platform = platform,
                    scope = scope,
                    onState = { gateway, detail ->
                        onGateway(configuration, gateway, detail)
                    },
                    record = log,
                )
                // The identity check makes a revocation that arrives for an older runner leave a
                // newer session alone. The external `onRevoked` callback still runs in either
                // case.
                FortiVpnService.onRevoked = {
                    scope.launch {
                        lock.withLock {
                            if (runner === next) {
                                log("система отозвала VPN")
                                stopLocked(false)
                                _state.value = TunnelState()
                            }
                        }
                        onRevoked()
                    }
                }
                // `runner` is assigned before start, so `stopLocked` in the catch block below can
                // still reach a runner whose start threw.
                runner = next
                starting = next
                try {
                    next.start()
                } finally {
                    // Cleared whether start succeeds or throws, so a later `stop` never tries to
                    // stop a runner twice through this path.
                    starting = null
                }
                // The watcher and monitor begin only after the runner's start has returned without
                // error.
                networkWatcher.start()
                startMonitor(next, configuration)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A stopped runner means `stop` aborted the attempt through `starting`. The
                // session is torn down without a FAILED state, and `stop` then resets the state
                // once it gets the lock.
                if (runner?.isStopped == true) {
                    log("вход прерван: подключение выключено")
                    stopLocked(false)
                    return
                }
                val text = error.message ?: error.javaClass.simpleName
                log("ошибка запуска: $text")
                stopLocked(false)
                _state.value = TunnelState(
                    TunnelPhase.FAILED,
                    configuration.profileId,
                    detail = text,
                )
            }
        }
    }

    suspend fun stop() {
        starting?.let { pending -> runCatching { pending.stop() } }
        lock.withLock {
            stopLocked(false)
            _state.value = TunnelState()
        }
    }

    private suspend fun stopLocked(keepService: Boolean) {
        monitor?.cancel()
        monitor = null
        network?.stop()
        network = null
        // With no runner there is nothing to stop, so the service is left as it is. Monitor and
        // network are cleared either way.
        val old = runner ?: return
        runner = null
        // A failure while stopping the old runner is swallowed, so the service stop on the next
        // line still happens.
        runCatching { old.stop() }
        if (!keepService) FortiVpnService.stop(context)
    }

    private fun networkChanged(lost: Boolean) {
        // Uses the runner present when the callback fires; with no active session the network
        // change is ignored.
        val current = runner ?: return
        scope.launch {
            current.forceReconnect(
                reason = tr(if (lost) "Сеть пропала" else "Сеть сменилась"),
                lost = lost,
            )
        }
    }

    private fun onGateway(
        configuration: InternalTunnelConfiguration,
        state: GatewayState,
        detail: String?,
    ) {
        _state.update { current ->
            if (current.activeId != configuration.profileId) return@update current
            when (state) {
                GatewayState.CONNECTING -> current.copy(
                    phase = TunnelPhase.CONNECTING,
                    detail = tr("Подключение…"),
                )
                // The timestamp is taken again on every CONNECTED, so after a reconnect the
                // connected time counts from the new connection.
                GatewayState.CONNECTED -> current.copy(
                    phase = TunnelPhase.CONNECTED,
                    connectedSinceMs = System.currentTimeMillis(),
                    detail = null,
                )
                GatewayState.RECONNECTING -> current.copy(
                    phase = TunnelPhase.CONNECTING,
                    connectedSinceMs = null,
                    detail = detail ?: tr("Переподключение…"),
                )
                GatewayState.PAUSED -> current.copy(
                    phase = TunnelPhase.PAUSED,
                    connectedSinceMs = null,
                    detail = detail,
                )
                GatewayState.FAILED -> current.copy(
                    phase = TunnelPhase.FAILED,
                    connectedSinceMs = null,
                    detail = detail,
                )
            }
        }
        // Отказ шлюза: освобождаем туннель под lock.
        if (state == GatewayState.FAILED) {
            // `onGateway` is not a suspend function, so teardown is launched and waits for the
            // lock before it runs.
            scope.launch { lock.withLock { stopLocked(false) } }
        }
    }

    private fun startMonitor(current: InternalTunnelRunner, configuration: InternalTunnelConfiguration) {
        monitor = scope.launch {
            while (isActive) {
                // Counters are written only while this profile is still active, so a stale monitor
                // cannot overwrite another profile's figures.
                _state.update { value ->
                    if (value.activeId != configuration.profileId) value
                    else value.copy(
                        rxBytes = current.rx.get(),
                        txBytes = current.tx.get(),
                    )
                }
                // With a one-second poll, the rx/tx values shown can lag the runner's counters by
                // up to a second.
                delay(1_000)
            }
        }
    }
}
