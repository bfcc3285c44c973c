/*
 * Runs one Android VPN interface that carries traffic both to a WireGuard exit engine and to any
 * number of gateway channels, with CombinedPacketRouter deciding for each packet where it goes.
 * start validates the launch under a mutex, carries over gateway links and the exit engine from
 * the previous Run when they live in the same VPN service, retires the rest, and starts a new Run.
 * Run creates the interface, attaches links and the engine, and polls every second to merge
 * their states into one TunnelState. Packets read from the interface go through route to the
 * engine or a link, and packets from the engine and links return through writeToSystem. Route
 * changes such as pinned gateway addresses, learned domain addresses and direct-zone exclusions
 * are batched into rebuilds of the interface, and takeover bookkeeping changes how gateway
 * reconnects are shown while a gateway is handed over from another device.
 */
package com.obvato.phone.tunnel

import android.content.Context
import android.net.IpPrefix
import android.os.Build
import android.system.OsConstants
import com.obvato.phone.core.CombinedPacketRouter
import com.obvato.phone.core.DirectZoneLearner
import com.obvato.phone.core.GatewayPause
import com.obvato.phone.core.GatewayPauseMarkStore
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.IPv4Address
import com.obvato.phone.core.IPv4Network
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.MaskedRelay
import com.obvato.phone.core.Routes
import com.obvato.phone.core.TunnelSettings
import com.obvato.phone.core.WgUapi
import com.obvato.phone.core.tr
import com.obvato.phone.forti.GatewayHost
import com.obvato.phone.forti.GatewayLink
import com.obvato.phone.forti.GatewayState
import com.obvato.phone.forti.InternalTunnelException
import com.obvato.phone.forti.TlsFortiConnector
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Совмещённый режим: один VPN-интерфейс на выход WireGuard и несколько шлюзов.
 * На каждый шлюз — свой [GatewayLink], пакеты между выходом, шлюзами и
 * системой раскладывает [CombinedPacketRouter].
 */
class CombinedTunnelController(
    private val context: Context,
    val log: (String) -> Unit,
    internal val onRevoked: () -> Unit = {},
    /** Сеть телефона сменилась. */
    private val onNetworkChanged: () -> Unit = {},
    /** Транспорт слотов для шлюзов с «Только один сеанс». */
    private val gatewaySlots: () -> GatewaySlotsTransport? = { null },
    /** Токен сеанса для слота шлюза профиля. */
    private val slotToken: (UUID) -> String? = { null },
    /** Токен слота шлюза профиля оказался недействительным. */
    private val slotTokenDead: (UUID, String) -> Unit = { _, _ -> },
    private val pauseMarks: GatewayPauseMarkStore? = null,
) {
    // Created on the first successful start and kept across Runs until stopLocked. Its callback
    // always forwards to whichever Run is current at that moment.
    private var network: UnderlyingNetworkWatcher? = null
    // SupervisorJob keeps one failing child, such as a link stop or a settings update, from
    // cancelling the others. Blocking work is moved to Dispatchers.IO explicitly.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Serialises start, stop and stopAfterFailure. stopLocked assumes the caller already holds it.
    internal val lock = Mutex()
    // Current session, or null between sessions and while start is rebuilding. It is read from
    // connector callbacks and watcher threads.
    @Volatile internal var run: Run? = null
    // Set in Run.start. The connector lambdas built in newLink read it at call time, so a link
    // carried into a new Run uses the new Run's platform.
    @Volatile private var platform: AndroidTunnelPlatform? = null

    // Single source of the published state. It is written by start and stop and by Run.publish,
    // and publish writes only while its Run is still running.
    internal val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    /**
     * Ожидание перепривязки шлюза с другого устройства: пока оно идёт,
     * переподключения шлюза показываются как переключение.
     */
    private class Takeover(val holder: String?, val startedMs: Long) {
        /** Момент, с которого шлюз снова подключён во время ожидания. */
        @Volatile var connectedAtMs: Long? = null

        /** Шлюз уже один раз отключался после подключения. */
        @Volatile var droppedOnce: Boolean = false
        // Text shown in place of the gateway's own status while the handover is awaited. It
        // includes the holder's name when one is known.
        fun note(): String = if (holder != null) tr("Шлюз переключается с «%s»", holder) else tr("Шлюз переключается с другого устройства")
    }

    // Keyed by gateway profile id. Entries come from expectTakeover or from takeover() when a
    // pause is about to end, and only takeover() removes them.
    private val takeovers = ConcurrentHashMap<UUID, Takeover>()

    /** Адреса шлюзов, закреплённые за выходом, по профилю шлюза. */
    private val exitPins = ConcurrentHashMap<UUID, IPv4Address>()

    /** Последняя пауза шлюза, пока он стоит на паузе. */
    private val lastPauses = ConcurrentHashMap<UUID, GatewayPause>()

    /** Сеанс подключается, подключён или на паузе. */
    fun isRunning(): Boolean =
        _state.value.phase.let {
            // OFF and FAILED count as not running.
            it == TunnelPhase.CONNECTING || it == TunnelPhase.CONNECTED ||
                it == TunnelPhase.PAUSED
        }

    /** Снять паузу шлюза: метка очищается, живой канал шлюза возобновляется. */
    fun resumeGateway(id: UUID) {
        // The mark is cleared even when no session is active. resume reaches only the link with
        // this profile id in the current Run.
        pauseMarks?.clear(id)
        run?.links?.firstOrNull { it.config.profileId == id }?.resume()
    }

    /** Ждать перепривязки шлюза с устройства [holder]. */
    fun expectTakeover(id: UUID, holder: String?) {
        // Replaces any earlier wait for the same gateway, which restarts both the 60 s limit and
        // the settle logic.
        takeovers[id] = Takeover(holder, System.currentTimeMillis())
    }

    /** Текущее ожидание перепривязки шлюза с пересчётом по его состоянию. */
    private fun takeover(link: GatewayLink): Takeover? {
        // Called on every status refresh, so it both updates the bookkeeping and answers. Example:
        // a pause ends at 100_000 and the link is reconnecting at 95_000, so a wait starts at
        // 95_000. The link connects at 97_000, and at 109_000, 12 s later, the wait ends. If the
        // link drops again before that, droppedOnce is set and the next CONNECTED ends the wait at
        // once.
        val id = link.config.profileId
        val now = System.currentTimeMillis()
        // The pause is read before it is refreshed below. This lets the check further down see the
        // pause from the previous call even though the link has just left the paused state.
        val pause = lastPauses[id]
        // A pause is remembered only while the link is actually paused. Any other state forgets
        // it.
        link.pause.let {
            if (link.state == GatewayState.PAUSED && it != null) {
                lastPauses[id] = it
            } else {
                lastPauses.remove(id)
            }
        }

        // Пауза почти истекла, а шлюз уже не на паузе: ждём перепривязки от держателя паузы.
        val until = pause?.untilMs
        // Applies from 5 s before the pause's end onward, and only when no wait is already
        // recorded, so an existing wait keeps its start time.
        if (pause != null && until != null &&
            now >= until - 5_000L &&
            link.state != GatewayState.PAUSED &&
            !takeovers.containsKey(id)
        ) {
            takeovers[id] = Takeover(pause.holder, now)
        }

        val t = takeovers[id] ?: return null
        // A via-exit gateway that fails because the exit is switched off would never finish a
        // handover, so the wait is dropped and the raw failure is shown.
        if (link.config.viaExit && link.failure?.contains(EXIT_REQUIRED_MARK) == true) {
            takeovers.remove(id)
            return null
        }
        // Hard cap: after TAKEOVER_LIMIT_MS from the start of the wait, the link's own status is
        // shown whatever its state.
        if (now - t.startedMs >= TAKEOVER_LIMIT_MS) {
            takeovers.remove(id)
            return null
        }
        when (link.state) {
            GatewayState.CONNECTED -> {
                if (t.droppedOnce) {
                    takeovers.remove(id)
                    return null
                }
                // On the first connected observation, the link's own connected time is used, but
                // never earlier than the start of the wait. For example, a link connected since
                // 10_000 with a wait started at 20_000 counts from 20_000.
                val since = t.connectedAtMs ?: maxOf(link.connectedSinceMs ?: now, t.startedMs)
                // Шлюз продержался подключённым достаточно долго — ожидание закончено.
                if (now - since >= TAKEOVER_SETTLE_MS) {
                    takeovers.remove(id)
                    return null
                }
                t.connectedAtMs = since
            }

            // Losing the connection after having had it arms droppedOnce. Resetting connectedAtMs
            // makes the settle period start over on the next connect.
            GatewayState.CONNECTING, GatewayState.RECONNECTING -> {
                if (t.connectedAtMs != null) {
                    t.droppedOnce = true
                }
                t.connectedAtMs = null
            }

            // A paused or failed gateway is not mid-handover, so its real state is shown.
            GatewayState.PAUSED,
            GatewayState.FAILED,
            -> {
                takeovers.remove(id)
                return null
            }
        }
        return t
    }

    /** Состояние шлюза с учётом ожидаемой перепривязки. */
    private fun status(link: GatewayLink): ConnectionStatus {
        // With an active wait, the gateway is shown as CONNECTING with the handover note, whatever
        // its raw state.
        val takeover = takeover(link) ?: return rawStatus(link)
        return ConnectionStatus(TunnelPhase.CONNECTING, takeover.note())
    }

    /** Состояние канала без учёта перепривязки. */
    private fun rawStatus(link: GatewayLink): ConnectionStatus = when (link.state) {
        // Only CONNECTED carries a start time. RECONNECTING prefers the last failure text, PAUSED
        // falls back to a default GatewayPause summary when the link has no pause details, and
        // FAILED passes the failure through InternalTunnelException.display.
        GatewayState.CONNECTED -> ConnectionStatus(
            TunnelPhase.CONNECTED,
            null,
            link.connectedSinceMs,
        )

        GatewayState.CONNECTING -> ConnectionStatus(
            TunnelPhase.CONNECTING,
            tr("Подключение…"),
        )

        GatewayState.RECONNECTING -> ConnectionStatus(
            TunnelPhase.CONNECTING,
            link.failure ?: tr("Переподключение…"),
        )

        GatewayState.PAUSED -> ConnectionStatus(
            TunnelPhase.PAUSED,
            (link.pause ?: GatewayPause()).summary(),
        )

        GatewayState.FAILED -> ConnectionStatus(
            TunnelPhase.FAILED,
            link.failure?.let { InternalTunnelException.display(it) }
                ?: tr("Не подключено"),
        )
    }

    /**
     * Поднять или перестроить сеанс. Подходящие каналы шлюзов и ядро выхода
     * прошлого сеанса переносятся в новый, остальное закрывается.
     */
    suspend fun start(launch: CombinedLaunch) {
        lock.withLock {
            // The exit's profile id wins, otherwise the first gateway's. This id labels the state
            // even on failure.
            val id = launch.exit?.profileId ?: launch.gateways.firstOrNull()?.profileId

            // Problems from all configurations are collected together. Gateway names are prefixed
            // only when there is more than one gateway, so a single gateway's messages stay bare.
            val problems = ArrayList<String>().apply {
                addAll(launch.exit?.problems().orEmpty())
                launch.gateways.forEach { gateway ->
                    gateway.problems().forEach {
                        add(
                            if (launch.gateways.size > 1) "«${gateway.name}»: $it" else it,
                        )
                    }
                }
            }

            // Invalid settings tear down the whole previous session without reusing anything and
            // leave a FAILED state listing every problem.
            if (problems.isNotEmpty()) {
                stopLocked()
                _state.value =
                    TunnelState(TunnelPhase.FAILED, id, detail = problems.joinToString("\n"))
                FortiVpnService.stop(context)
                return
            }

            // The engine can only be started when the native WireGuard library is loaded, so an
            // exit launch fails here before anything is touched.
            if (launch.exit != null && !WgNative.available) {
                stopLocked()
                _state.value =
                    TunnelState(
                        TunnelPhase.FAILED,
                        id,
                        detail =
                            tr("В этой сборке нет совмещённого режима (нет библиотеки WireGuard)"),
                    )
                FortiVpnService.stop(context)
                return
            }

            // run is cleared before the rebuild. The watcher callback then does nothing, and
            // via-exit connector lambdas throw instead of touching the retiring session.
            val previous = run
            run = null
            // Шлюзы, которых нет в новом запуске, больше не держат метку паузы.
            previous?.links
                ?.filter { link -> launch.gateways.none { it.profileId == link.config.profileId } }
                ?.forEach { link -> pauseMarks?.clear(link.config.profileId) }
            // Pause marks have already been cleared for gateways that are leaving, before any
            // reuse decision is made.
            try {
                // The returned service instance is compared by identity with the previous Run's,
                // to decide what may be reused.
                val service = FortiVpnService.start(context)

                // Only the first start creates the watcher. Later starts keep it, and its callback
                // reaches the new Run through the run field.
                if (network == null) {
                    UnderlyingNetworkWatcher(context, log) { lost ->
                        run?.networkChanged(lost)
                    }.also {
                        it.start()
                        network = it
                    }
                }

                // Переиспользовать можно только то, что живёт в той же службе VPN.
                val reused = previous?.takeIf { it.service === service }
                // The engine is kept only when its key equals the new exit's engineKey(). When the
                // launch has no exit, the comparison is with null and the engine is stopped.
                val engine = reused?.exitEngine?.takeIf { it.key == launch.exit?.engineKey() }

                // A map from new configuration to old link, as decided by GatewayLink.reusable. An
                // absent previous Run, or one from another service, gives an empty map.
                val reusable = reused?.let { GatewayLink.reusable(it.links, launch.gateways) } ?: emptyMap()
                // Шлюз через выход без сохранённого ядра выхода переподключается заново.
                val reclaimed = reusable.filter { (config, _) -> !config.viaExit || engine != null }
                // Everything not reclaimed is stopped here. The old interface stays open until the
                // finally block, after the new Run has built its own or failed.
                withContext(Dispatchers.IO) {
                    previous?.retire(reclaimed.values.toSet(), engine)
                }

                // Links follow the order of launch.gateways, because the router and host(index)
                // identify gateways by that index.
                val links = launch.gateways.map { config -> reclaimed[config] ?: newLink(config) }
                // Links add their name to messages only when several gateways share the session.
                links.forEach { it.named = links.size > 1 }

                // Initial per-profile view: the exit first, then gateways in launch order. Kept
                // components show their live status, and fresh ones show connecting until the
                // first publish.
                val paths = LinkedHashMap<UUID, ConnectionStatus>()
                launch.exit?.profileId?.let { exitId ->
                    paths[exitId] = engine?.status() ?: ConnectionStatus(TunnelPhase.CONNECTING, tr("Подключение…"))
                }
                links.forEach { link ->
                    paths[link.config.profileId] =
                        if (link in reclaimed.values) {
                            status(link)
                        } else {
                            ConnectionStatus(TunnelPhase.CONNECTING, tr("Подключение…"))
                        }
                }
                // Published before run.start, so the UI shows the new session while the interface
                // and engine come up.
                _state.value =
                    TunnelState(
                        TunnelPhase.CONNECTING,
                        id,
                        detail = tr("Подключение…"),
                        masked = launch.exit?.masked == true,
                        paths = paths,
                    )

                val exitName = launch.exit?.name ?: "нет"

                log("combined start: выход=$exitName шлюзов=${launch.gateways.size}")
                // Logs which components were carried over without a restart.
                if (reclaimed.isNotEmpty() || engine != null) {
                    val names = listOfNotNull(engine?.settings?.name) + reclaimed.values.map { it.config.name }
                    log("combined: без перезапуска " + names.joinToString(", ") { "«$it»" })
                }

                // The new Run is installed before it starts, so connector callbacks made during
                // start already find it through run.
                val run = Run(launch, service, links, engine)
                this.run = run
                // The callback captures this Run: a revocation stops it only while it is still the
                // current Run, and is reported either way.
                FortiVpnService.onRevoked = {
                    scope.launch { RevokeStopTask(this@CombinedTunnelController, run)() }
                }
                // Run.start does blocking work, such as building the interface and starting the
                // engine, so it runs on the IO pool while the lock is held.
                withContext(Dispatchers.IO) { run.start() }
            } catch (error: CancellationException) {
                // Cleanup must finish even though the caller was cancelled. NonCancellable lets
                // the suspending stops complete before the cancellation propagates.
                withContext(NonCancellable) {
                    previous?.stop()
                    stopLocked()
                }
                throw error
            } catch (error: Throwable) {
                // Any other startup error stops both the new and the old session and records the
                // message as a FAILED state. Failures while stopping the old one are ignored.
                val message = error.message ?: error.javaClass.simpleName
                log("ошибка запуска: $message")
                stopLocked()
                previous?.let { old ->
                    runCatching { withContext(Dispatchers.IO) { old.stop() } }
                }
                FortiVpnService.stop(context)
                _state.value =
                    TunnelState(
                        TunnelPhase.FAILED,
                        id,
                        detail = message,
                        masked = launch.exit?.masked == true,
                    )
            } finally {
                // The previous interface is closed in every outcome. On success this happens after
                // the new Run has established its own.
                previous?.closeInterface()
            }
        }
    }

    /** Остановить сеанс и снять метки пауз его шлюзов. */
    suspend fun stop() {
        // Unlike a failure stop, an explicit stop forgets the pause marks of every gateway in the
        // session and resets the state to idle.
        lock.withLock {
            run?.links?.forEach { link ->
                pauseMarks?.clear(link.config.profileId)
            }
            stopLocked()
            _state.value = TunnelState()
        }
    }

    /** Все подключения сеанса в ошибке: остановиться, оставив их состояние. */
    internal suspend fun stopAfterFailure(source: Run, snapshot: TunnelState) {
        lock.withLock {
            // A newer session may have replaced the failed one while this call waited for the
            // lock. In that case nothing is done.
            if (run !== source) return
            log("все подключения в ошибке: туннель остановлен")
            stopLocked()
            // The failure snapshot is kept instead of an idle state, so per-path errors stay
            // visible after the stop.
            _state.value = snapshot
        }
    }

    /** Остановка под уже взятой блокировкой. */
    internal suspend fun stopLocked() {
        // Stops the watcher even when there is no Run, so no network callbacks outlive the
        // session.
        network?.stop()
        network = null
        val run = run ?: return
        this.run = null
        // Errors from stopping the Run are swallowed, so the service stop below always runs.
        runCatching { withContext(Dispatchers.IO) { run.stop() } }
        log("combined stop")
        FortiVpnService.stop(context)
    }

    /** Канал одного шлюза с подходящим способом подключения. */
    private fun newLink(config: InternalTunnelConfiguration): GatewayLink {
        // A via-exit gateway's socket is not taken out of the VPN. Instead, protect only insists
        // that the exit is up, and resolve accepts only IPv4 answers and pins the address through
        // the exit before the connection proceeds. Both kinds of connector look up run and
        // platform at call time, which keeps a link usable after it moves into a new Run.
        val connector =
            if (config.viaExit) {
                // Соединение со шлюзом идёт через выход, поэтому выход должен быть подключён.
                TlsFortiConnector(
                    protect = { _ ->
                        val current = run ?: throw IOException(tr("туннель не подключён"))
                        current.requireExitForGateway()
                    },
                    resolve = { host ->
                        val current = run ?: throw IOException(tr("туннель не подключён"))
                        val address = platform?.resolveDirect(host)?.takeIf { it.address.size == 4 }
                        if (address != null) {
                            // Blocks the connecting thread until the route goes through the tunnel
                            // or the wait gives up.
                            current.pinToExit(config.profileId, address, config.port)
                            address
                        } else {
                            throw IOException(tr("Не удалось найти адрес шлюза: %s", host))
                        }
                    },
                )
            } else {
                // A direct gateway's sockets are protected, so they bypass the VPN interface and
                // use the underlying network.
                TlsFortiConnector(
                    protect = { socket -> platform?.protect(socket) },
                    resolve = { host -> platform?.resolveDirect(host) },
                )
            }

        // The callbacks handed to the link are bound to its profile id, so the shared slot-token
        // functions always know which gateway is asking.
        return GatewayLink(
            config = config,
            connector = connector,
            scope = scope,
            log = log,
            slots =
            if (config.singleDevice) {
                // Only gateways limited to a single device get a slot transport, and each such
                // link gets its own instance from the factory.
                gatewaySlots()
            } else {
                null
            },
            slotToken = { slotToken(config.profileId) },
            slotTokenDead = { token ->
                slotTokenDead(config.profileId, token)
            },
            pauseMarks = pauseMarks,
        )
    }

    /** Маршруты интерфейса и исключения из них. */
    private data class RoutePlan(
        val included: List<IPv4Network>,
        val excluded: List<IPv4Network>,
    )

    /** Поднятый WireGuard к выходу: ядро, мост маскировки и статистика. */
    inner class ExitEngine(val settings: TunnelSettings, private val service: FortiVpnService) {
        /**
         * Compared with the new exit's engineKey() in start, to decide whether a running engine
         * can serve the next launch.
         */
        val key = settings.engineKey()
        /**
         * Used by publish to switch the exit's message to "not responding" after
         * NO_HANDSHAKE_HINT_MS without a handshake.
         */
        val startedAt = System.currentTimeMillis()

        /**
         * The Run that receives decrypted packets. It is null while the engine sits between Runs,
         * and packets read then are dropped.
         */
        @Volatile private var host: Run? = null

        @Volatile var relay: MaskedRelay? = null
            private set

        @Volatile private var stopped = false

        /**
         * Момент (мс), с которого рукопожатие выхода свежее [HANDSHAKE_FRESH_MS];
         * null — рукопожатия нет или оно устарело. Обновляется в [Run.publish].
         */
        @Volatile var connectedSinceMs: Long? = null

        /** Дескриптор wireguard-go; -1 до [start] и после [stop]. */
        @Volatile var handle: Int = -1
            private set

        /**
         * A direct buffer sized to MAX_PACKET. Larger packets are rejected in write before they
         * reach it.
         */
        private val writeBuffer = ByteBuffer.allocateDirect(MAX_PACKET)

        // Прямой буфер общий для всех потоков отправки: заполнение и
        // WgNative.virtualWrite должны идти под одной блокировкой.
        private val writeLock = Any()

        /**
         * With masking, one local port is chosen first and handed both to the relay and to the
         * WireGuard configuration, and WireGuard's endpoint becomes the relay on loopback. Without
         * masking, port 0 is passed and the real endpoint is used.
         */
        fun start() {
            val upstream: Pair<String, Int>
            val localPort = if (settings.masked) {
                MaskedRelay.freeLocalPort()
            } else {
                0
            }

            if (settings.masked) {
                val relayOut = MaskedRelay(
                    InetAddress.getByName(settings.endpointHost),
                    settings.endpointPort,
                    localPort,
                ) { service.protect(it) }
                relay = relayOut
                // relay.start() supplies the loopback port that WireGuard will send to.
                upstream = "127.0.0.1" to relayOut.start()
                log("мост маскировки на 127.0.0.1:${upstream.second}, WireGuard с порта $localPort")
            } else {
                upstream = settings.endpointHost to settings.endpointPort
            }

            val uapi = WgUapi.make(settings, upstream.first, upstream.second, localPort)
                ?: error(tr("Ключи не разбираются"))

            // Example of the clamp: a configured 1420 becomes 1354, and 1200 becomes 1280.
            val mtu = settings.mtu.coerceIn(1280, 1354)
            val result = WgNative.turnOnVirtual(uapi, mtu)
            // A negative result means the native engine did not start. No handle is stored in that
            // case.
            check(result >= 0) { "wgTurnOnVirtual вернул $result" }

            handle = result
            WgNative.disableSomeRoaming(result)

            // Сокеты ядра выводятся из VPN, иначе трафик WireGuard зациклится в туннель.
            for (fd in listOf(WgNative.socketV4(result), WgNative.socketV6(result))) {
                if (fd >= 0 && !service.protect(fd)) {
                    log("не удалось вывести сокет WireGuard из VPN")
                }
            }

            log(
                "wireguard-go запущен (${WgNative.version()}) на виртуальном устройстве, MTU $mtu, номер $result",
            )

            // The read loop captures this handle, so it keeps reading that device until it is
            // turned off or stopped is set.
            thread(name = "contour-wg-read", isDaemon = true) {
                readLoop(result)
            }
        }

        /**
         * Switches the receiver of decrypted packets. Passing null leaves the engine running but
         * detached.
         */
        fun attach(run: Run?) {
            host = run
        }

        /**
         * The handle is read once. After stop it is -1 and writes are ignored, and oversized
         * packets are dropped silently.
         */
        fun write(packet: ByteArray) {
            val h = handle
            if (h < 0 || packet.size > MAX_PACKET) return
            synchronized(writeLock) {
                writeBuffer.clear()
                writeBuffer.put(packet)
                WgNative.virtualWrite(h, writeBuffer, packet.size)
            }
        }

        /**
         * Reads the native configuration dump and parses counters from it. Any native failure, or
         * a stopped engine, gives null.
         */
        fun statistics(): WgUapi.Statistics? {
            val h = handle
            if (h < 0) return null
            val config = try {
                WgNative.getConfig(h)
            } catch (_: Throwable) {
                null
            }
            return config?.let(WgUapi::parseStatistics)
        }

        /** Подключённое состояние выхода или null, пока рукопожатия нет. */
        fun status(): ConnectionStatus? = connectedSinceMs?.let {
            ConnectionStatus(TunnelPhase.CONNECTED, null, it)
        }

        /**
         * stopped is set first so the read loop quits at its next turn. handle is reset before
         * turnOff so concurrent writes and statistics see the engine as gone.
         */
        fun stop() {
            stopped = true
            host = null
            val h = handle
            handle = -1
            if (h >= 0) WgNative.turnOff(h)
            relay?.stop()
            relay = null
        }

        /**
         * The packet is copied out because the direct buffer is reused on the next read. A
         * negative count ends the loop and zero is skipped.
         */
        private fun readLoop(h: Int) {
            val buffer = ByteBuffer.allocateDirect(MAX_PACKET)
            while (!stopped) {
                buffer.clear()
                val n = WgNative.virtualRead(h, buffer)
                if (n < 0) return
                if (n != 0) {
                    val packet = ByteArray(n)
                    buffer.position(0)
                    buffer.get(packet, 0, n)
                    host?.fromExit(packet)
                }
            }
        }
    }

    /** Активный сеанс: каналы шлюзов, ядро выхода и VPN-интерфейс. */
    inner class Run(
        val launch: CombinedLaunch,
        val service: FortiVpnService,
        val links: List<GatewayLink>,
        keptExit: ExitEngine?,
    ) {
        /**
         * Replaced under interfaceLock on every rebuild. A read loop compares against it to tell
         * whether its own device was superseded.
         */
        @Volatile private var device: AndroidTunDevice? = null

        /**
         * Makes the route-limit message appear once per Run.
         */
        @Volatile private var extraRoutesFull = false

        /**
         * Ensures a single stopAfterFailure per Run even though publish runs every second.
         */
        @Volatile private var failureHandled = false
        private var monitor: Job? = null

        /**
         * updateAgain and updateJob are guarded by synchronized on this Run. updateAgain means a
         * request arrived after the job's last read.
         */
        @Volatile var updateAgain = false
        var updateJob: Job? = null

        val exit: TunnelSettings? = launch.exit

        /**
         * Resolves and protects against the network currently reported by the shared watcher.
         */
        val platform =
            AndroidTunnelPlatform(context, service, log) { network?.current }

        @Volatile var exitEngine: ExitEngine? = keptExit
            private set

        /**
         * The outer list is indexed like launch.gateways. Unparseable entries are skipped and the
         * rest are canonicalised to their network address.
         */
        private val gatewayNetworks: List<List<IPv4Network>> =
            launch.gateways.map { config ->
                config.includedRoutes.mapNotNull { IPv4Network.parse(it.trim()) }
                    .map(::canonical)
            }
        /**
         * Used both to build routes and to decide which learned addresses already travel through
         * the exit.
         */
        private val exitRoutes: List<IPv4Network> =
            exit?.allowedIps()?.mapNotNull { IPv4Network.parse(it) }?.map(::canonical) ?: emptyList()
        private val exitDnsSet = exit?.dnsServers?.isNotEmpty() == true

        // Исключать маршруты (Android 13+) можно, только когда выход ведёт весь трафик 0.0.0.0/0.
        private val canExclude =
            Build.VERSION.SDK_INT >= 33 &&
                exit?.includedRoutes?.map { it.trim() } == listOf("0.0.0.0/0")

        /**
         * Exists only when the exit has direct zones and its own DNS servers, since it watches the
         * exit's DNS answers. Its limit is 1024 addresses with route exclusion and 128 without,
         * and it is given the gateway networks so it can avoid them.
         */
        private val learner: DirectZoneLearner? =
            exit?.directZones?.takeIf { it.isNotEmpty() && exitDnsSet }?.let {
                DirectZoneLearner(
                    it,
                    exit.excludedRoutes.mapNotNull { route -> IPv4Network.parse(route) },
                    if (canExclude) 1024 else 128,
                    exit.dnsServers.mapNotNull { server -> IPv4Address.parse(server) },
                    gatewayNetworks.flatten(),
                )
            }

        /**
         * Either null or a pair: the first element may serve as the interface address and the
         * second as the service DNS address.
         */
        private val virtual = CombinedPacketRouter.virtualAddresses(gatewayNetworks.flatten())

        // Служебный DNS нужен, только если у шлюзов есть домены, а у выхода нет своих DNS.
        private val virtualDns: ByteArray? =
            if (!exitDnsSet && launch.gateways.any { it.domains.isNotEmpty() }) {
                virtual?.second
            } else {
                null
            }

        /**
         * Interface address priority: the exit's address, then the router's virtual address, then
         * a fixed fallback.
         */
        private val systemAddress: ByteArray =
            exit?.let { settings -> IPv4Address.parse(settings.address)?.let { CombinedPacketRouter.octets(it) } }
                ?: virtual?.first
                ?: byteArrayOf(198.toByte(), 18.toByte(), 0, 1)

        /**
         * Gateway setups follow launch.gateways order. DNS comes from the exit, otherwise the
         * service address, and the last two flags tell the router whether to answer on the service
         * DNS and whether direct-zone learning is active.
         */
        val router =
            CombinedPacketRouter(
                CombinedPacketRouter.Setup(
                    systemAddress,
                    launch.gateways.mapIndexed { index, gateway ->
                        CombinedPacketRouter.GatewaySetup(
                            gatewayNetworks[index],
                            gateway.domains,
                        )
                    },
                    if (exitDnsSet) {
                        exit!!.dnsServers.mapNotNull { IPv4Address.parse(it) }
                            .map { CombinedPacketRouter.octets(it) }
                    } else {
                        listOfNotNull(virtualDns)
                    },
                    !exitDnsSet && virtualDns != null,
                    learner != null,
                ),
            )

        /**
         * Cleared by retire. Read loops, the route wait, the monitor and settings updates all stop
         * on it.
         */
        @Volatile var running = true

        private val interfaceLock = Any()

        /** Описание последних применённых настроек интерфейса. */
        private var appliedKey = ""

        /**
         * Learned gateway-domain addresses as text, capped at MAX_EXTRA_ROUTES and filled from
         * router callbacks.
         */
        private val extraRoutes: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

        /** Адреса шлюзов, которые идут через выход. */
        private val exitPinned: MutableSet<IPv4Address> =
            ConcurrentHashMap.newKeySet<IPv4Address>().also { pinned ->
                if (exit != null) {
                    // Restored from exitPins, which outlives Runs, so a reused via-exit link keeps
                    // its /32 route in the first interface of the new session.
                    launch.gateways.filter { it.viaExit }.forEach { config ->
                        exitPins[config.profileId]?.let { pinned.add(it) }
                    }
                }
            }

        /** Ждут применения следующих настроек интерфейса. */
        val settingsWaiters = ConcurrentLinkedQueue<() -> Unit>()

        /**
         * Holds the smallest delay requested since the last pass and is reset to the default when
         * a pass takes it.
         */
        var settingsDelayMs = SETTINGS_DEBOUNCE_MS

        private fun canonical(network: IPv4Network) = IPv4Network(
            IPv4Address(network.address.value and IPv4Network.mask(network.prefixLength)),
            network.prefixLength,
        )

        @Throws(IOException::class)
        fun requireExitForGateway() {
            if (exit == null) {
                throw IOException(tr("Шлюз настроен через выход в интернет, а выход не включён: включите выход"))
            }
            if (!running || exitEngine?.connectedSinceMs == null) {
                throw IOException(tr("выход не подключён"))
            }
        }

        /**
         * Направить адрес шлюза через выход и дождаться, пока система начнёт
         * вести к нему трафик через туннель.
         */
        @Throws(InterruptedException::class, UnknownHostException::class)
        fun pinToExit(profileId: UUID, address: InetAddress, port: Int) {
            // Text that does not parse as IPv4 returns without pinning or waiting.
            val host = address.hostAddress ?: return
            val parsed = IPv4Address.parse(host) ?: return
            exitPins[profileId] = parsed
            // Only the first pin of an address rebuilds the interface. It does so synchronously on
            // the connecting thread, and the route wait then confirms the system uses it.
            if (exitPinned.add(parsed)) {
                log(tr("шлюз %s через выход %s", parsed.toString(), exit?.name ?: "?"))
                applySettings()
            }
            awaitTunnelRoute(address, port)
        }

        /** Ждать, пока исходящий адрес к шлюзу станет адресом туннеля. */
        @Throws(InterruptedException::class, UnknownHostException::class)
        private fun awaitTunnelRoute(address: InetAddress, port: Int) {
            // Connecting a UDP socket sends nothing but makes the system pick a route and source
            // address. Once the source equals the tunnel's address, traffic to the gateway goes
            // through the tunnel. It polls every 20 ms for up to 10 s and then proceeds anyway.
            // The delay is logged only if it reached 50 ms, and the loop ends early when the Run
            // stops.
            val tunnelLocal = InetAddress.getByAddress(systemAddress)
            val startedAt = System.currentTimeMillis()
            while (running) {
                val local = runCatching {
                    DatagramSocket().use { socket ->
                        socket.connect(InetSocketAddress(address, port))
                        socket.localAddress
                    }
                }.getOrNull()
                val waited = System.currentTimeMillis() - startedAt
                if (local == tunnelLocal) {
                    if (waited >= ROUTE_WAIT_NOTE_MS) {
                        log(
                            tr(
                                "маршрут к шлюзу %s пошёл через туннель через %s мс",
                                address.hostAddress ?: "?", waited,
                            ),
                        )
                    }
                    return
                }
                if (waited >= ROUTE_WAIT_MS) {
                    log(
                        tr(
                            "маршрут к шлюзу %s не пошёл через туннель за %s мс (адрес источника %s), соединяюсь как есть",
                            address.hostAddress ?: "?", waited, local?.hostAddress ?: "нет",
                        ),
                    )
                    return
                }
                Thread.sleep(20L)
            }
        }

        suspend fun start() {
            // Repeats the controller's check, because a Run may be started without start's own
            // validation.
            if (launch.exit != null && !WgNative.available) {
                error("нет библиотеки WireGuard")
            }
            // Router discoveries go through learned, which adds /32 routes and triggers a
            // debounced rebuild.
            router.onLearned = { addresses -> learned(addresses.map { it.toString() }) }
            // Gateway domains need a DNS server the router can answer on. Without exit DNS or a
            // service address they cannot work, so start fails.
            if (virtualDns == null && !exitDnsSet) {
                check(launch.gateways.none { it.domains.isNotEmpty() }) {
                    tr("Для внутренних сетей не нашлось свободного служебного адреса")
                }
            }

            val targets = launch.gateways.joinToString(", ") { "${it.host}:${it.port}" }
            val dnsSource = if (exitDnsSet) "выхода" else if (virtualDns != null) "виртуальный" else "нет"
            log(
                "combined: выход=${exit?.name ?: "нет"}, шлюзов ${launch.gateways.size}: $targets, " +
                    "сетей ${gatewayNetworks.sumOf { it.size }}, доменов ${launch.gateways.sumOf { it.domains.size }}, " +
                    "DNS $dnsSource",
            )
            if (learner != null) {
                log(tr("поддомены списка «Прямо в интернет»: зон %s", exit?.directZones?.size ?: 0))
            }

            // From here on, connector callbacks resolve and protect through this Run's platform.
            this@CombinedTunnelController.platform = platform

            // Links get their host, and with it their router index, before any packet can arrive.
            links.forEachIndexed { index, link -> link.attach(host(index)) }

            // The interface is forced into existence before the engine and links start, so their
            // first packets have somewhere to go.
            withContext(Dispatchers.IO) { applySettings(force = true) }

            if (exit != null) {
                // A kept engine is only reattached. A new one is started here and stored for later
                // reuse.
                val engine = exitEngine ?: ExitEngine(exit, service).also {
                    exitEngine = it
                    it.start()
                }
                engine.attach(this)
            }
            // The monitor starts last, so its first publish sees every component started.
            links.forEach { it.start() }
            startMonitor()
        }

        /** Связь канала шлюза с сеансом: шлюз знает свой номер в маршрутизаторе. */
        private fun host(index: Int): GatewayHost = TunnelGatewayHost(this, index)

        /**
         * Сеанс уступает место новому. Сохраняемые каналы и ядро выхода только
         * отвязываются, остальные закрываются в фоне.
         */
        suspend fun retire(keptLinks: Set<GatewayLink>, keptExit: ExitEngine?) {
            // running is cleared first so read loops, the monitor and pending updates stop before
            // links are detached.
            running = false
            monitor?.cancel()
            updateJob?.cancel()

            val closing = mutableListOf<Job>()
            links.forEachIndexed { index, link ->
                if (link in keptLinks) {
                    link.attach(null)
                    // A kept link is detached and receives the addresses the router learned for
                    // it, before this Run goes away.
                    link.remember(router.learned(index).map { it.toString() })
                } else {
                    closing +=
                        scope.launch(Dispatchers.IO) {
                            link.stop()
                        }
                }
            }
            exitEngine?.let { engine ->
                if (engine === keptExit) {
                    engine.attach(null)
                } else {
                    engine.stop()
                }
            }
            // Waits at most GATEWAYS_STOP_TIMEOUT_MS for closing links. Slower ones go on closing
            // in the background.
            val closed = withTimeoutOrNull(GATEWAYS_STOP_TIMEOUT_MS) { closing.forEach { it.join() } }
            if (closed == null) {
                log("шлюзы закрываются дольше 1800 мс: не жду, соединения закроются в фоне")
            }
        }

        /**
         * Closes the interface outside retire, so the controller can decide when the old interface
         * disappears.
         */
        fun closeInterface() {
            synchronized(interfaceLock) {
                device?.close()
                device = null
            }
        }

        suspend fun stop() {
            // Keeps nothing: every link and the engine are stopped, then the interface is closed.
            retire(emptySet(), null)
            closeInterface()
        }

        /** Наименьший MTU выхода и подключённых шлюзов, в пределах 1280–1354. */
        private fun combinedMtu(): Int =
            minOf(
                exit?.mtu ?: 1354,
                links.filter { it.mtu > 0 }.minOfOrNull {
                    it.mtu.coerceIn(1280, 1354)
                } ?: 1354,
            ).coerceAtLeast(1280)

        /**
         * Маршруты интерфейса: сети шлюзов, их DNS вне этих сетей, адреса шлюзов
         * через выход, служебный DNS и выученные адреса доменов шлюзов.
         */
        private fun routePlan(): RoutePlan {
            // An insertion-ordered set keeps duplicates out and keeps the order stable, which
            // keeps the rebuild key stable.
            val routes = linkedSetOf<IPv4Network>()
            gatewayNetworks.forEach(routes::addAll)
            val gatewayCidrs = gatewayNetworks.flatten()
            for (link in links) {
                // DNS шлюза внутри его сетей уже покрыт маршрутом сети.
                link.dns
                    .filter { address ->
                        IPv4Address.parse(address)
                            ?.let { dns -> gatewayCidrs.none { it.contains(dns) } } == true
                    }
                    .forEach { address ->
                        IPv4Address.parse(address)?.let { routes += IPv4Network(it, 32) }
                    }
            }
            exitPinned.forEach { routes += IPv4Network(it, 32) }
            // Sorted so that the same set of learned addresses always yields the same key and
            // avoids needless rebuilds.
            val learned = extraRoutes.sorted().mapNotNull { IPv4Address.parse(it) }
            virtualDns?.let {
                IPv4Address.parse(it.joinToString(".") { b -> (b.toInt() and 0xff).toString() })
                    ?.let { dns -> routes += IPv4Network(dns, 32) }
            }
            return if (canExclude) {
                // Весь трафик идёт в туннель, из него исключаются прямые адреса и сам выход.
                val excludes = linkedSetOf<IPv4Network>()
                // canExclude is true only when an exit is set.
                val exitEndpoint = exit!!.endpointHost
                exit.excludedRoutes.mapNotNull { network ->
                    IPv4Network.parse(network.trim())
                }.forEach { network ->
                    excludes += canonical(network)
                }
                IPv4Address.parse(exitEndpoint)?.let {
                    excludes += IPv4Network(it, 32)
                }
                learner?.addresses?.forEach {
                    excludes += IPv4Network(it, 32)
                }
                routes += learned.map { IPv4Network(it, 32) }

                val effective = listOf(
                    IPv4Network(IPv4Address(0L), 0),
                ) + routes
                RoutePlan(
                    included = effective,
                    excluded = excludes.filter { exclude ->
                        routes.none { route -> exclude.isInside(route) }
                    },
                )
            } else {
                // Без исключений прямые адреса вырезаются из маршрутов выхода.
                val included = linkedSetOf<IPv4Network>().apply {
                    // Without exclusions, the included routes are the exit's routes minus direct
                    // addresses, plus gateway routes. Learned addresses get a /32 only when no
                    // exit route already covers them.
                    addAll(exitRoutesWithoutDirect())
                    addAll(routes)
                    learned.forEach { address ->
                        if (exitRoutes.none { it.contains(address) }) {
                            add(IPv4Network(address, 32))
                        }
                    }
                }
                RoutePlan(included.toList(), emptyList())
            }
        }

        private fun exitRoutesWithoutDirect(): List<IPv4Network> {
            val direct = learner?.addresses ?: emptyList()
            if (direct.isEmpty()) return exitRoutes

            val allowed = exitRoutes.map(IPv4Network::toString)
            val excluded = direct.map { "$it/32" }
            return Routes.complement(allowed, excluded).mapNotNull { IPv4Network.parse(it) }
        }

        /** DNS интерфейса: серверы выхода, иначе служебный адрес, иначе никаких. */
        private fun dnsServers(): List<String> = when {
            // The service DNS is rendered as dotted text from its bytes.
            exitDnsSet -> exit!!.dnsServers
            virtualDns != null -> listOf(
                virtualDns.joinToString(".") {
                    (it.toInt() and 0xff).toString()
                },
            )

            else -> emptyList()
        }

        /** Пересоздать VPN-интерфейс, если настройки изменились или [force]. */
        fun applySettings(force: Boolean = false) {
            // The whole rebuild is serialised with closeInterface. Every setting that affects the
            // interface goes into a text key, and the rebuild is skipped when nothing changed
            // unless force is set.
            synchronized(interfaceLock) {
                if (!running) return

                val plan = routePlan()
                val dnsServers = dnsServers()
                val mtu = combinedMtu()
                val key = buildString {
                    append("mtu ").append(mtu)
                    append(", dns ").append(dnsServers.joinToString(","))
                    append(", routes ").append(plan.included.joinToString(","))
                    append(", excluded ").append(plan.excluded.joinToString(","))
                }
                if (!force && key == appliedKey) return

                val builder =
                    service.Builder()
                        .setSession("Контур")
                        .setMtu(mtu)
                        .addAddress(systemAddress.joinToString(".") { (it.toInt() and 0xff).toString() }, 32)
                        .setBlocking(true)

                plan.included.forEach { route -> builder.addRoute(route.address.toString(), route.prefixLength) }
                // Exclusions are applied only on Android 13 and later, where the builder supports
                // them.
                if (Build.VERSION.SDK_INT >= 33) {
                    plan.excluded.forEach { route ->
                        builder.excludeRoute(
                            IpPrefix(
                                InetAddress.getByName(route.address.toString()),
                                route.prefixLength,
                            ),
                        )
                    }
                }
                dnsServers.forEach { builder.addDnsServer(it) }
                // Only an IPv4 address is assigned, so without this call IPv6 would be blocked.
                // Without an exit, IPv6 is left to bypass the interface.
                if (exit == null) builder.allowFamily(OsConstants.AF_INET6)

                val fd =
                    builder.establish()
                        ?: error(tr("Система не создала VPN-интерфейс: нет разрешения"))

                // The new device is installed and its reader started before the old one is closed,
                // so the old reader finds device changed and ends without logging.
                val newDevice = AndroidTunDevice(fd)
                val oldDevice = device
                device = newDevice
                thread(name = "contour-tun-read", isDaemon = true) {
                    readLoop(newDevice)
                }
                oldDevice?.close()

                appliedKey = key
                val excludedNote =
                    if (plan.excluded.isEmpty()) {
                        ""
                    } else {
                        ", исключений ${plan.excluded.size}"
                    }
                log(
                    "tun: интерфейс создан, маршрутов ${plan.included.size}" + excludedNote +
                        ", mtu $mtu, DNS ${dnsServers.joinToString(",").ifEmpty { "нет" }}",
                )
            }
        }

        /** Запросить пересборку интерфейса через [delayMs]; [whenApplied] вызовется после неё. */
        fun requestSettingsUpdate(delayMs: Long = SETTINGS_DEBOUNCE_MS, whenApplied: (() -> Unit)? = null) {
            // After the Run stops, a waiter is called at once. Otherwise a single job absorbs
            // requests: those arriving during its wait share its next pass. Waiters are called
            // after every pass, even a failed one.
            if (!running) {
                whenApplied?.invoke()
                return
            }
            whenApplied?.let(settingsWaiters::add)

            synchronized(this) {
                settingsDelayMs = minOf(settingsDelayMs, delayMs)
                updateAgain = true
                // Одна задача применяет все запросы, пришедшие, пока она работает.
                if (updateJob == null) {
                    updateJob = scope.launch { settleSettingsUpdates(this@CombinedTunnelController) }
                }
            }
        }

        /**
         * Выход вернул адреса прямой зоны: дождаться применения исключений
         * (не дольше [DIRECT_APPLY_TIMEOUT_MS]) и только потом отдать ответ.
         */
        suspend fun learnedDirect(discovery: DirectZoneLearner.Discovery, deliver: () -> Unit) {
            // The DNS answer is released only after the new exclusions are in place, or after
            // DIRECT_APPLY_TIMEOUT_MS, so the client does not reach the address through the exit
            // first.
            val once = AtomicBoolean(false)
            val deliverOnce = {
                if (once.compareAndSet(false, true)) {
                    deliver()
                }
            }
            val startedAt = System.currentTimeMillis()

            log(
                tr("поддомен %s мимо выхода: %s, всего %s", discovery.name, discovery.addresses.joinToString(", "), learner?.count ?: 0) +
                    if (learner?.isFull == true) tr(" (лимит, дальше через выход)") else "",
            )
            val applied = CompletableDeferred<Unit>()
            // The short debounce lets several discoveries in a burst share one rebuild.
            requestSettingsUpdate(delayMs = DIRECT_DEBOUNCE_MS) { applied.complete(Unit) }
            val timedOut =
                withTimeoutOrNull(DIRECT_APPLY_TIMEOUT_MS) {
                    applied.await()
                } == null
            if (timedOut) {
                log(
                    tr(
                        "настройки сети применяются дольше %s с: отдаю ответ DNS без ожидания",
                        DIRECT_APPLY_TIMEOUT_MS / 1000,
                    ),
                )
            } else {
                val ms = System.currentTimeMillis() - startedAt
                if (ms > 300L) {
                    log(tr("исключения применились за %s мс", ms))
                }
            }
            deliverOnce()
        }

        /** Выученные адреса доменов шлюзов вне маршрутов выхода получают маршруты /32. */
        fun learned(addresses: List<String>) {
            // Addresses already covered by exit routes or already known are skipped. Once
            // MAX_EXTRA_ROUTES is reached, the loop stops adding, and a rebuild is requested only
            // when something new was added.
            var changed = false
            for (address in addresses) {
                val parsed = IPv4Address.parse(address) ?: continue
                if (exitRoutes.any { it.contains(parsed) }) continue
                if (address in extraRoutes) continue
                if (extraRoutes.size >= MAX_EXTRA_ROUTES) {
                    if (!extraRoutesFull) {
                        log(tr("адресов доменов внутренних сетей больше %s: новые маршруты не ставятся", MAX_EXTRA_ROUTES))
                    }
                    extraRoutesFull = true
                    break
                }
                changed = changed or extraRoutes.add(address)
            }
            if (changed) {
                requestSettingsUpdate()
            }
        }

        /**
         * Blocking reads. A null ends the loop, and errors are logged only when this device is
         * still the current one of a running session.
         */
        private fun readLoop(source: AndroidTunDevice) {
            try {
                while (running) {
                    val packet = source.readBlocking() ?: break
                    if (packet.isEmpty()) continue
                    route(packet)
                }
            } catch (error: Throwable) {
                if (running && device === source) {
                    log("tun: чтение остановилось: ${error.message}")
                }
            }
        }

        /** Отправить пакет системы туда, куда его направил маршрутизатор. */
        private fun route(packet: ByteArray) {
            // The router chooses the destination. Gateway packets go to the link at the router's
            // index, and SystemDns answers are resolved in a coroutine so the read thread never
            // waits on them.
            when (val out = router.outbound(packet)) {
                CombinedPacketRouter.Outbound.Drop -> {}

                CombinedPacketRouter.Outbound.Exit ->
                    exitEngine?.write(packet)

                is CombinedPacketRouter.Outbound.Gateway -> {
                    links.getOrNull(out.index)?.submit(out.packet)
                }

                is CombinedPacketRouter.Outbound.Reply ->
                    writeToSystem(out.packet)

                is CombinedPacketRouter.Outbound.SystemDns ->
                    scope.launch { RouteSystemDns(this@Run, out)() }
            }
        }

        /**
         * Packets written between devices, or after close, are dropped.
         */
        fun writeToSystem(packet: ByteArray) {
            device?.writeBlocking(packet)
        }

        /**
         * Every packet from the exit passes the learner. A packet that reveals a direct-zone
         * address is held until the exclusions are applied.
         */
        fun fromExit(packet: ByteArray) {
            if (!running) return

            val discovered = learner?.observe(packet)
            if (discovered != null) {
                scope.launch { learnFromExit(discovered, packet) }
            } else {
                writeToSystem(packet)
            }
        }

        /**
         * Polls until the Run stops. The interval also sets how quickly all-failed sessions are
         * noticed.
         */
        private fun startMonitor() {
            monitor = scope.launch { MonitorLoop(this@Run, this@CombinedTunnelController)(this) }
        }

        /** Собрать состояние выхода и шлюзов в общее состояние туннеля. */
        fun publish() {
            // The handshake time is in seconds and is converted to ms. The exit counts as
            // connected while the last handshake is under HANDSHAKE_FRESH_MS old, and its
            // connected time is set on the first fresh reading and cleared when the handshake goes
            // stale.
            val now = System.currentTimeMillis()
            val paths = linkedMapOf<UUID, ConnectionStatus>()
            val exitId = exit?.profileId
            val engine = exitEngine
            var rx = 0L
            var tx = 0L
            var handshakeMs = 0L

            if (exit != null && exitId != null) {
                val stats = engine?.statistics()
                if (stats != null) {
                    rx = stats.rxBytes
                    tx = stats.txBytes
                    handshakeMs = stats.lastHandshakeSeconds * 1000
                }
                val fresh = handshakeMs > 0L && now - handshakeMs < HANDSHAKE_FRESH_MS
                if (engine != null) {
                    if (fresh && engine.connectedSinceMs == null) {
                        engine.connectedSinceMs = now
                    }
                    if (!fresh) {
                        engine.connectedSinceMs = null
                    }
                }
                val startedAt = engine?.startedAt ?: now
                paths[exitId] = ConnectionStatus(
                    if (fresh) TunnelPhase.CONNECTED else TunnelPhase.CONNECTING,
                    when {
                        fresh -> null
                        now - startedAt > NO_HANDSHAKE_HINT_MS -> tr("Сервер не отвечает")
                        else -> tr("Подключение…")
                    },
                    engine?.connectedSinceMs,
                )
            }
            links.forEach { link ->
                rx += link.rx
                tx += link.tx
                paths[link.config.profileId] = status(link)
            }

            // Best path wins: any connected path makes the session CONNECTED. Only when every path
            // failed is the session FAILED.
            val phase =
                when {
                    paths.values.any { it.phase == TunnelPhase.CONNECTED } ->
                        TunnelPhase.CONNECTED

                    paths.values.any { it.phase == TunnelPhase.CONNECTING } ->
                        TunnelPhase.CONNECTING

                    paths.values.any { it.phase == TunnelPhase.PAUSED } ->
                        TunnelPhase.PAUSED

                    else ->
                        TunnelPhase.FAILED
                }

            val activeId = exitId
                ?: links.firstOrNull()?.config?.profileId

            // The first path with a message, exit first, becomes the session's message.
            val detail = paths.values.firstNotNullOfOrNull { it.detail }
            // Checked after the slow work, so a Run retired meanwhile does not overwrite the new
            // session's state.
            if (!running) return
            // The earliest connected time among paths, which is when the session first had a
            // working path.
            val connectedSince = paths.values.mapNotNull(ConnectionStatus::connectedSinceMs).minOrNull()
            val lastHandshake: Long? = handshakeMs.takeIf { it > 0L }
            val counters = engine?.relay?.counters
            val state =
                TunnelState(
                    phase,
                    activeId,
                    connectedSince,
                    lastHandshake,
                    rx,
                    tx,
                    detail,
                    counters,
                    exit?.masked == true,
                    paths,
                )
            _state.value = state
            // Only the first FAILED publish schedules the stop, which keeps this snapshot as the
            // final state.
            if (phase == TunnelPhase.FAILED && !failureHandled) {
                failureHandled = true
                scope.launch { stopAfterFailure(this@Run, state) }
            }
        }

        /**
         * The host is notified at once, and links react on the IO pool because their reconnect
         * work may block.
         */
        fun networkChanged(lost: Boolean) {
            if (!running) return
            onNetworkChanged()
            scope.launch(Dispatchers.IO) { notifyNetworkChanged(this@CombinedTunnelController, lost) }
        }
    }

    private companion object {
        /**
         * All values are in milliseconds except MAX_EXTRA_ROUTES, a count, and MAX_PACKET, a byte
         * limit for engine buffers.
         */
        const val DIRECT_APPLY_TIMEOUT_MS = 2_000L
        const val DIRECT_DEBOUNCE_MS = 60L
        const val GATEWAYS_STOP_TIMEOUT_MS = 1_800L
        const val HANDSHAKE_FRESH_MS = 180_000L
        const val MAX_EXTRA_ROUTES = 512
        const val MAX_PACKET = 64 * 1024
        const val NO_HANDSHAKE_HINT_MS = 15_000L
        private const val ROUTE_WAIT_MS = 10_000L
        private const val ROUTE_WAIT_NOTE_MS = 50L
        const val SETTINGS_DEBOUNCE_MS = 600L
        const val TAKEOVER_LIMIT_MS = 60_000L
        const val TAKEOVER_SETTLE_MS = 12_000L

        /** Ошибка шлюза через выход при выключенном выходе. */
        private val EXIT_REQUIRED_MARK: String
            get() = tr(
                "Шлюз настроен через выход в интернет, а выход не включён: включите выход",
            )
    }
}
