/*
 * Wraps one InternalTunnelRunner and caches what it reports: address, DNS, MTU, learned addresses,
 * state and failure detail. A host attached later is first replayed that snapshot and then gets
 * live events. The private embedding object records connection events under lock and forwards
 * them, and state changes arrive through changed. start launches the runner once, stop detaches
 * the host before stopping it, and reusable hands previous links to a new configuration list.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.GatewayPause
import com.obvato.phone.core.GatewayPauseMarkStore
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.InternalTunnelConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * Один шлюз, идущий бок о бок с другими.
 *
 * Это обычный [InternalTunnelRunner], встроенный через [GatewayEmbedding]. Хозяину ([host])
 * уходят события связи и состояние, а при [named] строки журнала помечаются именем шлюза.
 */
class GatewayLink(
    val config: InternalTunnelConfiguration,
    connector: FortiConnector,
    scope: CoroutineScope,
    log: (String) -> Unit,
    retryDelay: ((attempt: Int, uptimeSeconds: Double?, forcedReconnect: Boolean) -> Long)? = null,
    slots: GatewaySlotsTransport? = null,
    slotToken: () -> String? = { null },
    slotTokenDead: (String) -> Unit = {},
    pauseMarks: GatewayPauseMarkStore? = null,
) {
    // Guards host, address, dns, mtu, learned, state, failure and started; the volatile fields can
    // still be read without it.
    private val lock = Any()
    /**
     * Снимает паузу раннера.
     */
    fun resume() {
        runner.resume()
    }


    @Volatile
    var state = GatewayState.CONNECTING
        private set

    @Volatile
    var failure: String? = null
        private set

    // A sorted set, so repeated addresses collapse and a replay to a new host comes in sorted
    // order.
    private val learned = sortedSetOf<String>()
    private var address: ByteArray? = null
    @Volatile
    var mtu = 0
        private set

    @Volatile
    var dns: List<String> = emptyList()
        private set

    /** Когда шлюз вошёл в [GatewayState.CONNECTED]. */
    @Volatile
    var connectedSinceMs: Long? = null
        private set

    @Volatile
    private var host: GatewayHost? = null

    // Counters are read from the runner on each access, not cached here.
    val rx get() = runner.rx.get()
    val tx get() = runner.tx.get()

    /** Текущая пауза раннера. */
    val pause: GatewayPause? get() = runner.currentPause

    @Volatile
    var named = false

    // Handed to the runner. Each callback updates the cache first, then forwards to whichever host
    // is attached at that moment.
    private val embedding = object : GatewayEmbedding {
        override fun gatewayConnected(address: ByteArray, dns: List<String>, mtu: Int) =
            synchronized(lock) {
                this@GatewayLink.address = address
                this@GatewayLink.dns = dns
                this@GatewayLink.mtu = mtu
                // With no host, the elvis gives Unit so the expression body still returns Unit.
                host?.gatewayConnected(address, dns, mtu) ?: Unit
            }

        override fun gatewayDisconnected() {
            synchronized(lock) {
                // Only the address is cleared, and attach replays gatewayConnected only while an
                // address is set.
                address = null
                host?.gatewayDisconnected()
            }
        }

        override fun gatewayPacket(packet: ByteArray) {
            // Без lock.
            host?.gatewayPacket(packet)
        }

        override fun gatewayLearned(addresses: List<String>) {
            synchronized(lock) {
                // learned grows across reconnects, but the host is sent only this batch, not the
                // whole set.
                for (cidr in addresses) {
                    learned.add(cidr)
                }
                host?.gatewayLearned(addresses)
            }
        }
    }

    // Built during construction, so lock and embedding must be declared above this initializer.
    private val runner: InternalTunnelRunner = run {
        val onState: (GatewayState, String?) -> Unit = { s, detail -> changed(s, detail) }
        // named is checked on every line, so switching it later changes the prefix of following
        // lines.
        val logLine: (String) -> Unit = { line -> log(if (named) "«${config.name}»: $line" else line) }
        // Без своей задержки раннер берёт задержку по умолчанию.
        if (retryDelay == null) {
            InternalTunnelRunner(
                config = config,
                connector = connector,
                platform = null,
                scope = scope,
                onState = onState,
                record = logLine,
                embedding = embedding,
                slots = slots,
                slotToken = slotToken,
                slotTokenDead = slotTokenDead,
                pauseMarks = pauseMarks,
            )
        } else {
            // Differs from the branch above only by passing retryDelay.
            InternalTunnelRunner(
                config = config,
                connector = connector,
                platform = null,
                scope = scope,
                onState = onState,
                record = logLine,
                retryDelay = retryDelay,
                embedding = embedding,
                slots = slots,
                slotToken = slotToken,
                slotTokenDead = slotTokenDead,
                pauseMarks = pauseMarks,
            )
        }
    }

    fun start() {
        synchronized(lock) {
            // Repeated calls do nothing; startEmbedded runs outside the lock.
            if (started) return
            started = true
        }
        runner.startEmbedded()
    }

    suspend fun stop() {
        // Detaching first keeps the host from getting events while the runner shuts down.
        attach(null)
        runner.stop()
    }

    fun submit(packet: ByteArray) = runner.submit(packet)

    /** Рвёт сессию с этим шлюзом и подключается заново. */
    suspend fun forceReconnect(reason: String, lost: Boolean) {
        runner.forceReconnect(reason, lost)
    }

    /**
     * Запоминает адреса заранее, не уведомляя хозяина.
     */
    fun remember(addresses: Collection<String>) {
        // Nothing is forwarded now; the next attach replays these with everything learned.
        synchronized(lock) { learned.addAll(addresses) }
    }

    private var started = false

    /**
     * Подключает хозяина и сразу отдаёт ему накопленное: адрес, выученные адреса и состояние.
     */
    fun attach(next: GatewayHost?) {
        // The replay runs under lock, so embedding callbacks cannot interleave with it; order is
        // address, learned addresses, then state.
        synchronized(lock) {
            host = next
            next?.let { h ->
                address?.let { h.gatewayConnected(it, dns, mtu) }
                if (learned.isNotEmpty()) h.gatewayLearned(learned.toList())
                // State is always sent, even when no address or addresses are known.
                h.gatewayState(state, failure)
            }
        }
    }

    private fun changed(s: GatewayState, detail: String?) {
        val h: GatewayHost?
        synchronized(lock) {
            state = s
            failure = detail
            connectedSinceMs = when (s) {
                // A repeated CONNECTED keeps the first timestamp, and any other state clears it.
                GatewayState.CONNECTED -> connectedSinceMs ?: System.currentTimeMillis()
                else -> null
            }
            h = host
        }
        // Хозяина уведомляем вне lock.
        h?.gatewayState(s, detail)
    }

    companion object {
        /**
         * Для каждой новой конфигурации подбирает прежний шлюз с той же конфигурацией, если он не в
         * [GatewayState.FAILED] и ещё не отдан другой конфигурации.
         */
        fun reusable(
            previous: List<GatewayLink>,
            next: List<InternalTunnelConfiguration>,
        ): Map<InternalTunnelConfiguration, GatewayLink> {
            val keep = mutableMapOf<InternalTunnelConfiguration, GatewayLink>()
            for (config in next) {
                // The identity check keeps one link from serving two configs: two equal configs
                // and one previous link give the link only to the first.
                val match = previous.firstOrNull {
                    it.config == config && it.state != GatewayState.FAILED &&
                        keep.values.none { taken -> taken === it }
                }
                match?.let { keep[config] = it }
            }
            return keep
        }
    }
}
