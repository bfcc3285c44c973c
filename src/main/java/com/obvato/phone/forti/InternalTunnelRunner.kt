package com.obvato.phone.forti

import com.obvato.phone.core.GatewayPause
import com.obvato.phone.core.GatewayPauseMark
import com.obvato.phone.core.GatewayPauseMarkStore
import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.GatewaySlotOp
import com.obvato.phone.core.GatewaySlotState
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.IPv4Address
import com.obvato.phone.core.IPv4Network
import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.tr

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Owns the native tunnel for one profile: FortiTunnelClient, the system VPN
 * device, its traffic counters and the supervisor that reconnects when the
 * gateway drops us.
 *
 * Default reconnect delays:
 *   Server closed within a minute of login, not forced → wait 8 s.
 *   Any other first retry → 2 s.
 *   Later attempts → back off from 4 s, doubling up to 30 s.
 */
internal class InternalTunnelRunner(
    private val config: InternalTunnelConfiguration,
    private val connector: FortiConnector,
    internal val platform: TunnelPlatform?,
    private val scope: CoroutineScope,
    private val onState: (GatewayState, String?) -> Unit,
    internal val record: (String) -> Unit,
    /**
     * Reconnect delays in ms, injectable so the supervisor is testable without
     * the real waits of the production policy.
     */
    private val retryDelay: (attempt: Int, uptimeSeconds: Double, forcedReconnect: Boolean) -> Long = { attempt, uptime, forced ->
        if (attempt == 0) {
            if (uptime < 60 && !forced) 8_000L else 2_000L
        } else {
            (2_000L shl attempt.coerceAtMost(4)).coerceAtMost(30_000L)
        }
    },
    private val clock: () -> Double = { System.nanoTime() / 1e9 },
    /**
     * Set for a gateway joining an already-running embedding: the runner
     * starts no system VPN device and applies no routes or DNS of its own.
     */
    internal val embedding: GatewayEmbedding? = null,
    /**
     * The gateway's one-device slots. Used only when the profile is marked
     * single-device and a [slotToken] is available.
     */
    private val slots: GatewaySlotsTransport? = null,
    private val slotToken: () -> String? = { null },
    /** The site rejected this token; callers stop reusing it. */
    private val slotTokenDead: (String) -> Unit = {},
    /**
     * Where a site-requested pause is remembered across restarts, keyed by
     * profile. Null where there is no storage.
     */
    private val pauseMarks: GatewayPauseMarkStore? = null,
    /** Wall time in ms; injectable so slot expiry is testable. */
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    val rx = AtomicLong()
    val tx = AtomicLong()
    val reconnects = AtomicInteger()
    private val domainRoutes = Collections.synchronizedSet(sortedSetOf<String>())

    /** A client session that ended, and whether the gateway closed it. */
    internal class Ended(val client: FortiTunnelClient, val closedByGateway: Boolean)

    /** Splits DNS between the gateway and the system while the system VPN device is up. */
    @Volatile internal var proxy: DnsSplitProxy? = null

    val currentPause: GatewayPause? get() = pauseState

    @Volatile private var pauseState: GatewayPause? = null
    private var rebuildJob: Job? = null

    @Volatile var phase: String = "idle"
        private set
    @Volatile var connectedAtMs: Long? = null
        private set
    @Volatile var gatewayAddress: String = ""
        private set
    @Volatile private var stopped = false
    val isStopped: Boolean get() = stopped
    @Volatile internal var device: TunnelDevice? = null
    @Volatile private var client: FortiTunnelClient? = null
    /** The client still logging in, so stop() can abort it at once. */
    @Volatile private var entering: FortiTunnelClient? = null
    @Volatile private var forced = false
    private var supervisor: Job? = null
    private var firstLogin = true

    /** Ends a pause early: wakes whatever is waiting it out. */
    fun resume() {
        if (pauseState != null) resumeSignal.trySend(Unit)
    }

    private var applied: Triple<ByteArray, List<String>, Int>? = null
    private var settingsKey: String = ""
    /** Jobs tied to the current client; stop() cancels them all. */
    private val liveJobs = Collections.synchronizedList(mutableListOf<Job>())

    /** Addresses from DNS answers to our own queries, by query id; filled by the reader. */
    internal val dnsAnswers = ConcurrentHashMap<Int, List<String>>()
    internal val nextDnsId = AtomicInteger(1)

    internal val ended = Channel<Ended>(Channel.UNLIMITED)
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var slotJob: Job? = null

    /** Sessions the gateway closed soon after login, in a row. */
    private var kicks = 0
    /** A slot token the site did not know; not used again. */
    @Volatile private var deadToken: String? = null

    /** Signals that the user turned the connection back on during a pause. */
    internal val resumeSignal = Channel<Unit>(Channel.CONFLATED)

    private var outboundJob: Job? = null
    /**
     * Everything coming from the embedding goes through one consumer. A full
     * buffer drops the oldest packet: TCP repeats it, and blocking the
     * producer is worse than losing something.
     */
    private val outbound = Channel<ByteArray>(OUTBOUND_QUEUE, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    suspend fun start() {
        phase = "starting"
        onState(GatewayState.CONNECTING, null)
        try {
            connectOnce()
        } catch (e: InternalTunnelException) {
            if (!e.retriable || stopped) throw e
            record(
                tr("шлюз: вход не удался: %s", e.message.orEmpty()) +
                    tr(", повтор через %s с", 2)
            )
            delay(2_000L)
            if (stopped) throw e
            connectOnce()
        }
        if (stopped) throw InternalTunnelException(tr(""), 12)
        onState(GatewayState.CONNECTED, null)
        supervisor = scope.launch { startSupervising() }
    }

    /**
     * Joins an embedding that is already running: no system VPN device is
     * opened; packets arrive through [submit] and settings go to the embedding.
     */
    fun startEmbedded() {
        check(embedding != null) { "нужен хозяин совмещённого туннеля" }
        phase = "starting"
        outboundJob = scope.launch {
            for (packet in outbound) {
                val current = client ?: continue
                try {
                    current.send(packet)
                    tx.addAndGet(packet.size.toLong())
                } catch (_: FortiTunnelException) {
                    // Lost during a reconnect, like any dropped packet.
                }
            }
        }
        supervisor = scope.launch {
            // A pause remembered from an earlier run is waited out first.
            val pause = restoredPause()
            if (pause != null && !waitWhilePaused(
                    pause, tr("пауза сохранилась с прошлого запуска туннеля"), true
                )
            ) return@launch
            var attempt = 0
            while (isActive && !stopped) {
                onState(GatewayState.CONNECTING, null)
                try {
                    connectOnce()
                    onState(GatewayState.CONNECTED, null)
                    adoptSlotSoon()
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (stopped) return@launch
                    val message = e.message ?: e::class.java.simpleName
                    record(tr("шлюз: вход не удался: %s", message))
                    if (InternalTunnelException.isFatal(message)) {
                        phase = "failed"
                        onState(GatewayState.FAILED, message)
                        return@launch
                    }
                    onState(GatewayState.RECONNECTING, InternalTunnelException.display(message))
                    attempt += 1
                    pause(minOf(2_000L shl minOf(attempt, 4), 30_000L))
                }
            }
            startSupervising()
        }
        if (config.singleDevice && slots != null) {
            slotJob = scope.launch { keepSlot() }
        }
    }

    /** Queues a packet from the embedding for the gateway. */
    fun submit(packet: ByteArray) {
        outbound.trySend(packet)
    }

    suspend fun stop() {
        stopped = true
        entering?.abort()
        // Closing these wakes any wait in the supervisor or a pause.
        wake.close()
        resumeSignal.close()
        outbound.close()
        outboundJob?.cancel()
        slotJob?.cancel()
        supervisor?.cancel()
        rebuildJob?.cancel()
        synchronized(liveJobs) { liveJobs.toList() }.forEach { it.cancel() }
        deviceJob?.cancel()
        ended.close()
        val current = client
        client = null
        current?.close {
            record(tr(
                "шлюз не принял прощание за %s мс: соединение закрыто без него",
                FortiTunnelClient.CLOSE_TIMEOUT_MS
            ))
        }
        synchronized(deviceLock) {
            device?.close()
            device = null
        }
        phase = "idle"
    }

    /**
     * Drops the current session so the supervisor reconnects; [lost] aborts
     * instead of closing politely. Without a session it only cuts a reconnect
     * wait short.
     */
    suspend fun forceReconnect(reason: String, lost: Boolean = false) {
        val server = client
        if (server == null) {
            if (!lost) wake.trySend(Unit)
            return
        }
        record(tr("%s: переподключаюсь к шлюзу", reason))
        forced = true
        if (lost) server.abort() else server.close()
    }

    /** Waits [ms], or less if [forceReconnect] wakes it. */
    private suspend fun pause(ms: Long) {
        // A wake-up left from before this wait does not count.
        while (wake.tryReceive().isSuccess) Unit
        withTimeoutOrNull(ms) { wake.receiveCatching() }
    }

    private suspend fun connectOnce() {
        val trust = if (config.pinnedFingerprints.isEmpty()) FortiTlsTrust.System
            else FortiTlsTrust.PinnedAnyOf(config.pinnedFingerprints)
        val realm = config.realm.takeIf { it.isNotEmpty() }
        val credentials = FortiCredentials(config.username, config.password, realm)
        val server = FortiTunnelClient(
            connector, config.host, config.port, trust, credentials,
            trace = { record(tr("", it)) },
            ppp = PppConfiguration(requestDns = true, echoInterval = 15.0, echoFailures = 3),
            clock = clock,
        )
        entering = server
        val established = try {
            if (stopped) throw FortiTunnelException.Closed()
            server.establish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw map(e)
        } finally {
            entering = null
        }
        if (stopped) {
            server.abort()
            throw InternalTunnelException(tr(""), 12)
        }
        val cfg = established.configuration
        val net = established.network
        val localBytes = net.localAddress
        val local = dotted(localBytes)
        record(tr("шлюз: вход выполнен, адрес %s, DNS %s", local, cfg.dnsServers.joinToString(","))
            + ", " + tr("", net.peerMru))

        val found = cfg.dnsServers.toMutableList()
        for (bytes in listOfNotNull(net.primaryDns, net.secondaryDns)) {
            if (!bytes.contentEquals(ByteArray(4))) {
                val s = dotted(bytes)
                if (s !in found) found.add(s)
            }
        }
        val dns = config.dnsServers(found)

        startReader(server, local = localBytes, peer = net.peerAddress)
        if (config.domains.isNotEmpty() && embedding == null) {
            learnDomains(server, local = localBytes, dns = dns)
        }
        // Settings are applied again only when address, DNS or domain routes changed.
        val key = "$local|${dns.joinToString(",")}|${synchronized(domainRoutes) { domainRoutes.joinToString(",") }}"
        try {
            val emb = embedding
            if (emb != null) {
                emb.gatewayConnected(localBytes, dns, net.peerMru)
            } else if (key != settingsKey) {
                applySettings(local = localBytes, dns = dns, mtu = net.peerMru)
                settingsKey = key
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A session the system could not take is closed, not left open.
            server.close()
            throw e as? InternalTunnelException
                ?: InternalTunnelException(
                    tr("Система не приняла настройки туннеля: %s",
                       e.message ?: e::class.java.simpleName), 3)
        }

        client = server
        connectedAtMs = System.currentTimeMillis()
        gatewayAddress = local
        phase = "connected"
        startLiveJobs(server, localBytes, dns, peer = net.peerAddress)
    }

    private fun startReader(server: FortiTunnelClient, local: ByteArray, peer: ByteArray?) {
        // Finished jobs of earlier clients are dropped before this one is added.
        synchronized(liveJobs) { liveJobs.removeAll { !it.isActive } }
        liveJobs.add(scope.launch { readerLoop(server, this@InternalTunnelRunner, peer, local) })
    }

    private fun startLiveJobs(server: FortiTunnelClient, local: ByteArray, dns: List<String>, peer: ByteArray?) {
        liveJobs += scope.launch { watchLiveEvents(server) }
        if (peer != null && !peer.contentEquals(ByteArray(4))) {
            liveJobs += scope.launch { sendEchoAfterDelay(server, local, peer) }
        }
        if (config.domains.isNotEmpty()) liveJobs += scope.launch { keepDomainRoutes(server, local = local, dns = dns) }
    }

    /** Waits for sessions to end and reconnects until stopped or a fatal error. */
    internal suspend fun supervise() {
        for (end in ended) {
            if (stopped) return
            val lived = if (client === end.client) {
                (System.currentTimeMillis() - (connectedAtMs ?: System.currentTimeMillis())) / 1000.0
            } else {
                null
            }
            // A client of an earlier session: nothing to reconnect.
            if (lived == null) continue
            client = null
            onState(GatewayState.RECONNECTING, null)
            phase = "reconnecting"
            reconnects.incrementAndGet()
            val wasForced = forced
            forced = false
            val wasFirstLogin = firstLogin
            firstLogin = false
            var wait = retryDelay(0, lived, wasForced)
            if (config.singleDevice && end.closedByGateway && !wasForced) {
                wait = handleKick(lived, wasFirstLogin) ?: return
            }
            var attempt = 0
            while (scope.isActive && !stopped) {
                if (wait > 0) {
                    record(tr("переподключение через %s с", (500 + wait) / 1000))
                    pause(wait)
                }
                if (stopped) return
                try {
                    connectOnce()
                    onState(GatewayState.CONNECTED, null)
                    adoptSlotSoon()
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (stopped) return
                    attempt += 1
                    val message = e.message ?: e::class.java.simpleName
                    record(tr("переподключение не удалось: %s", message))
                    if (InternalTunnelException.isFatal(message)) {
                        phase = "failed"
                        onState(GatewayState.FAILED, message)
                        return
                    }
                    wait = retryDelay(attempt, lived, false)
                }
            }
        }
    }

    /**
     * The gateway closed a session of a single-device profile. Returns the
     * delay before the next login, or null when reconnecting should stop.
     */
    private suspend fun handleKick(lived: Double, firstLogin: Boolean): Long? {
        val after = secondsText(lived)
        val kickedAt = wallClock()
        if (firstLogin && lived < 20.0) {
            // Right after the first login the gateway may still be closing the previous session of this login.
            val retry = secondsText(8.0)
            record(tr(
                "шлюз закрыл новую сессию через %s после входа, дочищая прежнюю сессию этого логина; повтор через %s",
                after, retry
            ))
            onState(GatewayState.RECONNECTING,
                tr("Шлюз закрывает прежнюю сессию этого логина. Повторный вход через %s.", retry))
            return when (askSiteAfterKick()) {
                SiteAfterKick.RESUMED -> 0L
                SiteAfterKick.STOPPED -> null
                SiteAfterKick.FREE -> maxOf(0L, 8_000L - (wallClock() - kickedAt))
            }
        }
        kicks = if (lived < 60.0) kicks + 1 else 1
        if (kicks >= 2) {
            // A second quick close in a row: another device uses this login, wait for the user.
            record(tr(
                "шлюз снова закрыл сессию через %s после входа: этим логином подключено другое устройство, переподключения нет",
                after
            ))
            val pause = GatewayPause.of(null, manual = true)
            return if (waitWhilePaused(
                    pause, tr("шлюз второй раз подряд закрыл сессию вскоре после входа (через %s)", after)
                )
            ) 0L else null
        }
        val retry = secondsText(15.0)
        record(tr(
            "шлюз закрыл сессию через %s после входа; повтор через %s, если шлюз не занят другим устройством",
            after, retry
        ))
        onState(GatewayState.RECONNECTING, tr(
            "Шлюз закрыл сессию: похоже, этим логином подключилось другое устройство. Повтор через %s, если шлюз не занят.",
            retry
        ))
        return when (askSiteAfterKick()) {
            SiteAfterKick.RESUMED -> 0L
            SiteAfterKick.STOPPED -> null
            SiteAfterKick.FREE -> maxOf(0L, 15_000L - (wallClock() - kickedAt))
        }
    }

    /** Asks the site who holds the gateway; waits out a pause if another device does. */
    private suspend fun askSiteAfterKick(): SiteAfterKick {
        val state = slotOp(GatewaySlotOp.CHECK)
        if (state != null) {
            val pause = state.enginePause(wallClock())
            if (pause != null) {
                val why = pause.holder?.let { tr("шлюз держит «%s»", it) }
                    ?: tr("шлюз держит другое устройство")
                return if (waitWhilePaused(pause, why)) SiteAfterKick.RESUMED else SiteAfterKick.STOPPED
            }
            if (!state.heldByMe) reclaimSlot()
        }
        return if (stopped) SiteAfterKick.STOPPED else SiteAfterKick.FREE
    }

    /**
     * Runs a site pause down to its end. Returns true once the gateway may be
     * brought back, false when the runner stopped meanwhile.
     */
    private suspend fun waitWhilePaused(initial: GatewayPause, why: String, checkNow: Boolean = false): Boolean {
        // A resume queued while the gateway was running is older than this pause.
        while (resumeSignal.tryReceive().isSuccess) Unit
        showPause(initial, why)
        var current = initial
        // With checkNow the site is asked at once, otherwise after a minute.
        var nextCheck = wallClock() + if (checkNow) 0L else 60_000L
        while (true) {
            if (!scope.isActive || stopped) return false
            val now = wallClock()
            val end = current.untilMs
            if (end != null && now >= end) {
                record(tr("пауза: срок вышел, шлюз занимается снова"))
                reclaimSlot()
                return endPause()
            }
            val watched = !current.manual && hasSlot()
            if (watched && now >= nextCheck) {
                nextCheck = now + 60_000L
                slotOp(GatewaySlotOp.CHECK)?.let { live ->
                    val sitePause = live.enginePause(wallClock())
                    if (sitePause == null) {
                        record(tr("пауза: шлюз освободился"))
                        reclaimSlot()
                        return endPause()
                    } else if (!sitePause.sameTerms(current)) {
                        current = sitePause
                        showPause(current, tr("условия паузы изменились"))
                    }
                }
                continue
            }
            val deadline = buildList {
                if (end != null) add(end)
                if (watched) add(nextCheck)
            }.minOrNull() ?: Long.MAX_VALUE
            val resumed = withTimeoutOrNull((deadline - wallClock()).coerceIn(0L, 3_600_000L)) {
                awaitResume()
            }
            if (resumed != null) {
                if (resumed.isClosed || stopped) return false
                record(tr("пауза снята: подключение включили в приложении"))
                reclaimSlot()
                return endPause()
            }
        }
    }

    private fun showPause(current: GatewayPause, why: String) {
        pauseState = current
        phase = "paused"
        // Remembered so the pause survives the process dying.
        pauseMarks?.save(config.profileId, GatewayPauseMark(slotToken(), current))
        record(tr("", why, pauseAction(current)))
        onState(GatewayState.PAUSED, null)
    }

    private fun endPause(): Boolean {
        kicks = 0
        firstLogin = true
        pauseState = null
        phase = "reconnecting"
        pauseMarks?.clear(config.profileId)
        onState(GatewayState.RECONNECTING, null)
        return true
    }

    /**
     * A pause remembered by an earlier run, only while it was stored for the
     * current slot token; a mark for another token is cleared.
     */
    private fun restoredPause(): GatewayPause? {
        if (!config.singleDevice) return null
        val marks = pauseMarks ?: return null
        val mark = marks.load(config.profileId) ?: return null
        if (mark.token != slotToken()) {
            marks.clear(config.profileId)
            return null
        }
        return mark.pause
    }

    private fun pauseAction(pause: GatewayPause): String {
        if (pause.manual) return tr("пауза до ручного включения")
        if (pause.untilMs != null) return tr("", pause.shortText(wallClock()))
        return tr("пауза, пока шлюз держит другое устройство")
    }

    private fun secondsText(seconds: Double): String =
        tr("", Math.round(seconds).toString())

    private fun hasSlot(): Boolean = config.singleDevice && slots != null && slotToken()?.let { it != deadToken } == true

    /** Beats the site's slot every minute while connected and takes it back if the site let it go. */
    private suspend fun keepSlot() {
        while (scope.isActive && !stopped) {
            delay(60_000)
            if (stopped) return
            if (phase != "connected") continue
            val state = slotOp(GatewaySlotOp.BEAT) ?: continue
            if (!state.heldByMe && state.otherHolder == null) reclaimSlot()
        }
    }

    /** After a login, takes the site's slot if nobody holds it. */
    private fun adoptSlotSoon() {
        if (!hasSlot()) return
        liveJobs += scope.launch {
            val state = slotOp(GatewaySlotOp.CHECK) ?: return@launch
            if (!state.heldByMe && state.otherHolder == null) reclaimSlot()
        }
    }

    private suspend fun reclaimSlot() {
        slotOp(GatewaySlotOp.RECLAIM)
    }

    private suspend fun slotOp(op: GatewaySlotOp): GatewaySlotState? {
        val s = slots ?: return null
        if (!config.singleDevice) return null
        val token = slotToken() ?: return null
        if (token == deadToken) return null
        return try {
            s.hold(token, op)
        } catch (_: GatewaySlotException.UnknownToken) {
            deadToken = token
            record(tr("сайт не знает ключ слота: договориться с другими устройствами получится после включения в приложении"))
            slotTokenDead(token)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A site hiccup is not a reason to drop the gateway.
            if (op != GatewaySlotOp.BEAT) record(tr("сайт не ответил о шлюзе: %s", e.message ?: e::class.java.simpleName))
            null
        }
    }

    private suspend fun applySettings(local: ByteArray, dns: List<String>, mtu: Int) {
        val resolved = domainRoutes.toList()
        val asked = config.includedRoutes.mapNotNull { IPv4Network.parse(it.trim()) }
        val networks = asked.toMutableList()
        // With split domains the gateway's DNS servers are routed into the
        // tunnel too; an address under a route the user asked for is reached either way.
        if (config.domains.isNotEmpty()) {
            for (server in dns) {
                val address = IPv4Address.parse(server) ?: continue
                if (asked.any { it.contains(address) }) continue
                networks.add(IPv4Network(address, 32))
            }
        }
        for (ip in resolved) {
            val address = IPv4Address.parse(ip) ?: continue
            if (asked.any { it.contains(address) }) continue
            networks.add(IPv4Network(address, 32))
        }
        val mru = maxOf(1280, minOf(if (mtu > 0) mtu else 1354, 1354))
        val engaged = config.domains.isNotEmpty() && dns.isNotEmpty()
        // The split DNS proxy listens on a virtual address that must route into the tunnel.
        if (engaged) IPv4Address.parse(dotted(DnsSplitProxy.VIRTUAL_ADDRESS))
            ?.let { networks.add(IPv4Network(it, 32)) }
        val spec = TunnelSpec(local, mru, networks, if (engaged) DnsSplitProxy.VIRTUAL_ADDRESS else null)
        proxy = if (engaged) DnsSplitProxy(
            DnsSplitProxy.VIRTUAL_ADDRESS,
            config.domains,
            dns.mapNotNull { octets(it) },
            local,
        ) else null
        val platform = checkNotNull(this.platform) { "нет платформы" }
        val device = platform.establish(spec)
        val replaced = synchronized(deviceLock) {
            // stop() may have run while the device was being set up.
            if (stopped) {
                device.close()
                return
            }
            val old = this.device
            this.device = device
            old
        }
        deviceJob?.cancel()
        deviceJob = scope.launch { readFromDevice(device) }
        replaced?.close()
        applied = Triple(local, dns, mtu)
    }

    /** Guards swapping and closing the system VPN device. */
    private val deviceLock = Any()

    private var deviceJob: Job? = null

    internal suspend fun readFromSystem(source: TunnelDevice) {
        while (scope.isActive && !stopped) {
            val packet = source.read() ?: return
            if (packet.isEmpty()) continue
            when (val decision = proxy?.fromSystem(packet)) {
                is DnsSplitProxy.Decision.ToGateway -> send(decision.packet)
                is DnsSplitProxy.Decision.ToSystem -> scope.launch { replyFromSystemDns(decision, source) }
                else -> send(packet)
            }
        }
    }

    /** A send failing while the session ends loses the packet, same as packet loss. */
    private suspend fun send(packet: ByteArray) {
        val server = client ?: return
        try {
            server.send(packet)
        } catch (_: FortiTunnelException) {
            return
        }
        tx.addAndGet(packet.size.toLong())
    }

    /**
     * Resolves the split domains through the gateway's DNS servers and
     * remembers the addresses. Returns whether new addresses were learned.
     */
    private suspend fun learnDomains(server: FortiTunnelClient, local: ByteArray, dns: List<String>): Boolean {
        val servers = dns.mapNotNull { octets(it) }
        if (servers.isEmpty()) {
            record(tr("адреса доменов: у шлюза нет DNS, маршруты на домены не ставятся"))
            return false
        }
        val found = ConcurrentHashMap.newKeySet<String>()
        withTimeoutOrNull(8_000L) {
            config.domains
                .map { domain -> scope.async { learnDomainsProbe(local, servers, domain, found, server) } }
                .awaitAll()
        }
        return remember(found)
    }

    /** Adds addresses not already covered by the user's routes; true if any were new. */
    private fun remember(addresses: Collection<String>): Boolean {
        val permanent = config.includedRoutes.mapNotNull { IPv4Network.parse(it.trim()) }
        val fresh = addresses.filter { ip ->
            val address = IPv4Address.parse(ip) ?: return@filter false
            permanent.none { it.contains(address) }
        }
        return domainRoutes.addAll(fresh)
    }

    /** Re-resolves the split domains every five minutes while this client is current. */
    private suspend fun keepDomainRoutes(server: FortiTunnelClient, local: ByteArray, dns: List<String>) {
        if (embedding != null) {
            // The embedding routes by itself: it is handed the learned addresses.
            while (true) {
                if (!scope.isActive || stopped || client !== server) return
                learnDomains(server, local, dns)
                if (domainRoutes.isNotEmpty()) embedding.gatewayLearned(domainRoutes.toList())
                delay(300_000)
            }
        } else {
            while (true) {
                if (!scope.isActive || stopped || client !== server) return
                delay(300_000)
                if (stopped || client !== server) return
                if (learnDomains(server, local, dns)) rebuildDevice()
            }
        }
    }

    /** Learns domain addresses from a DNS answer coming back from the gateway. */
    internal fun learnFromAnswer(packet: ByteArray) {
        val datagram = IpUdp.parse(packet) ?: return
        val response = DnsProbe.parseResponse(datagram.payload) ?: return
        // Only a name under the split domains routes into the tunnel.
        val split = proxy?.covers(response.name ?: return) == true
        if (response.addresses.isNotEmpty() && split && remember(response.addresses)) {
            record(tr(
                "адреса доменов: %s → %s",
                response.name,
                response.addresses.joinToString(", ")
            ))
            rebuildDevice()
        }
    }

    /** Reapplies the settings with the learned routes; bursts within a second are coalesced. */
    private fun rebuildDevice() {
        if (rebuildJob?.isActive == true) return
        rebuildJob = scope.launch {
            delay(1_000)
            val (local, dns, mtu) = applied ?: return@launch
            if (stopped) return@launch
            runCatching { applySettings(local, dns, mtu) }
                .onSuccess { record(tr("маршруты на адреса доменов применены")) }
                .onFailure { record(tr("маршруты на адреса доменов не применены: %s", it.message ?: "")) }
        }
    }

    private fun octets(ip: String): ByteArray? {
        val parts = ip.split('.').mapNotNull { it.toIntOrNull()?.takeIf { v -> v in 0..255 } }
        if (parts.size != 4 || ip.split('.').size != 4) return null
        return ByteArray(4) { parts[it].toByte() }
    }

    internal fun dotted(bytes: ByteArray): String =
        bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }

    /** An IPv4 ICMP echo request with identifier [PROBE_ID]. */
    internal fun echoRequest(source: ByteArray, destination: ByteArray): ByteArray {
        val icmp = byteArrayOf(8, 0, 0, 0, (PROBE_ID shr 8).toByte(), PROBE_ID.toByte(), 0, 1) + "contour".toByteArray()
        val sum = IpUdp.checksum(icmp)
        icmp[2] = (sum shr 8).toByte()
        icmp[3] = sum.toByte()

        val length = 20 + icmp.size
        val ip = byteArrayOf(
            0x45, 0, (length shr 8).toByte(), length.toByte(), 0, 0, 0, 0,
            64, 1, 0, 0,
        ) + source + destination
        val ipSum = IpUdp.checksum(ip)
        ip[10] = (ipSum shr 8).toByte()
        ip[11] = ipSum.toByte()
        return ip + icmp
    }

    internal fun isProbeReply(packet: ByteArray): Boolean {
        if (packet.size < 28 || packet[0] != 0x45.toByte() || packet[9].toInt() != 1) return false
        if (packet[20].toInt() != 0) return false
        val id = ((packet[24].toInt() and 0xFF) shl 8) or (packet[25].toInt() and 0xFF)
        return id == PROBE_ID
    }

    /** Turns a login or tunnel failure into the message shown to the user. */
    private fun map(error: Throwable): Throwable = when (error) {
        is FortiConnectException.CertificateRejected ->
            InternalTunnelException(InternalTunnelException.certificate(error.sha256Hex), 11)
        is FortiConnectException.TimedOut ->
            InternalTunnelException(tr("Шлюз не ответил вовремя: %s", error.reason), 12, true)
        is FortiConnectException.ConnectionFailed ->
            InternalTunnelException(tr("Шлюз недоступен: %s", error.reason), 12)
        is FortiLoginException.BadCredentials ->
            InternalTunnelException(InternalTunnelException.auth(tr("Неверное имя пользователя или пароль")), 10)
        is FortiLoginException.OtpRequired, is FortiLoginException.BadOtp ->
            InternalTunnelException(InternalTunnelException.otp(tr("Шлюз просит одноразовый код (2FA), Контур такой вход пока не поддерживает")), 13)
        is FortiLoginException.ConnectionClosed ->
            InternalTunnelException(tr("Шлюз закрыл соединение при входе"), 12)
        is FortiLoginException.UnexpectedResponse ->
            InternalTunnelException(tr("Шлюз ответил неожиданно (HTTP %s): %s", error.status,
                error.body.replace("\n", " ").replace("\r", " ").take(160)), 12)
        is FortiLoginException.Configuration, is FortiLoginException.Http ->
            InternalTunnelException(tr("Не удалось разобрать ответ шлюза"), 12)
        is FortiTunnelException.Ppp ->
            InternalTunnelException(tr("", error.reason), 12)
        is FortiTunnelException.Timeout ->
            InternalTunnelException(tr("Шлюз не завершил согласование PPP за 30 секунд"), 12)
        is FortiTunnelException ->
            InternalTunnelException(tr("Соединение со шлюзом оборвано"), 12)
        else -> error
    }

    private enum class SiteAfterKick { FREE, RESUMED, STOPPED }

    private companion object {
        /** Packets waiting for the gateway; beyond that the oldest is dropped. */
        const val OUTBOUND_QUEUE = 512
        /** ICMP identifier of the gateway probe. */
        const val PROBE_ID = 0xC0DE
    }
}
