package com.obvato.phone.forti

import com.obvato.phone.core.tr
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Async driver for a FortiGate SSL-VPN tunnel: logs in, opens the tunnel
 * stream and runs a [PppSession] over it. [sessionLock] keeps the
 * [PppSession] single-threaded.
 */
class FortiTunnelClient(
    private val connector: FortiConnector,
    private val host: String,
    private val port: Int = 443,
    private val trust: FortiTlsTrust = FortiTlsTrust.System,
    private val credentials: FortiCredentials,
    private val otp: FortiLogin.OtpProvider? = null,
    private val trace: ((String) -> Unit)? = null,
    private val ppp: PppConfiguration = PppConfiguration(),
    private val establishTimeoutSeconds: Double = 30.0,
    private val clock: () -> Double = { System.nanoTime() / 1e9 },
) {
    class Established(val configuration: FortiTunnelConfiguration, val network: PppNetworkInfo)

    // The channel is unlimited, so trySend never suspends inside handle(). After shutdown closes
    // it, trySend drops silently.
    val incoming: Channel<ByteArray> = Channel(Channel.UNLIMITED)
    val events: Channel<PppEvent> = Channel(Channel.UNLIMITED)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    @Volatile
    private var aborted = false                           // checked again in open() after connecting
    private val opened = CopyOnWriteArrayList<FortiByteStream>() // every stream, for abort()

    private var session: PppSession? = null
    private var stream: FortiByteStream? = null
    private var readJob: Job? = null
    private var timerJob: Job? = null
    private var waiter: CompletableDeferred<PppNetworkInfo>? = null

    private val sessionLock = Mutex()
    private val writeLock = Mutex()

    private val hostHeader: String get() = "$host:$port"

    /** Logs in, opens the tunnel and waits until the PPP network is up. */
    @Throws(
        FortiLoginException.BadCredentials::class,
        FortiLoginException.BadOtp::class,
        FortiLoginException.Configuration::class,
        FortiLoginException.ConnectionClosed::class,
        FortiLoginException.Http::class,
        FortiLoginException.OtpRequired::class,
        FortiLoginException.UnexpectedResponse::class,
        FortiTunnelException.AlreadyStarted::class,
        FortiTunnelException.Timeout::class,
    )
    suspend fun establish(): Established {
        // An instance is good for one attempt. A second call throws even after a failed first one.
        if (!started.compareAndSet(false, true)) throw FortiTunnelException.AlreadyStarted()
        return try {
            // first stream logs in, a second carries the tunnel
            val auth = open().let { authStream ->
                try {
                    FortiLogin.perform(authStream, hostHeader, credentials, otp, trace,
                        object : FortiLogin.Reconnect {
                            override suspend fun open(): FortiByteStream = this@FortiTunnelClient.open()
                        })
                } finally {
                    authStream.close()
                }
            }
            val stream = open()
            stream.setReadTimeout(0)  // the receive loop blocks indefinitely
            this.stream = stream
            stream.send(
                FortiHttp.request("GET", "/remote/sslvpn-tunnel", hostHeader, auth.cookie)
            )

            // gateway-assigned address if it parses, else the configured one
            val assignedAddr: ByteArray = octets(auth.configuration.assignedAddress)
                ?: ppp.requestedAddress
            val cfg = ppp.withRequestedAddress(assignedAddr)
            val session = PppSession(cfg)
            this.session = session

            val deferred = CompletableDeferred<PppNetworkInfo>()
            waiter = deferred
            startLoops(session, stream)

            val info = try {
                // For example, 30.0 seconds becomes 30000 ms.
                withTimeout((establishTimeoutSeconds * 1000).toLong()) { deferred.await() }
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so if it were let
                // through, the caller would see cancellation instead of a timeout.
                throw FortiTunnelException.Timeout()
            }
            // only the tunnel stream stays registered
            opened.retainAll { it === stream }
            Established(auth.configuration, info)
        } catch (e: Throwable) {
            // Any failure, including login errors and Timeout, tears down the channels and scope
            // for good.
            shutdown(null, null)
            throw e
        }
    }

    /** Fresh stream for a login pass and the tunnel later on. Every handle is
     *  registered so [abort] can close a stream that is sitting in
     *  [FortiByteStream.receive]. */
    internal suspend fun open(): FortiByteStream {
        if (aborted) throw FortiTunnelException.Closed()
        val opened = connector.connect(host, port, trust)
        this.opened.add(opened)
        // abort() can land while connect() was still between the two checks:
        // close first, THEN throw, so the race window cannot strand a stream
        // nobody will ever close.
        if (aborted) {
            // This stream is closed here because abort() may already have walked the list before
            // it was added.
            opened.close()
            throw FortiTunnelException.Closed()
        }
        return opened
    }

    /** Tear down without waiting for anything, even a login that never
     *  returns. Re-entrant; leaves nothing running. */
    fun abort() {
        // The flag is set before closing, so an open() that is still connecting closes its own
        // stream.
        aborted = true
        opened.forEach { it.close() }
        shutdown(null, null)
    }

    /** One IP packet out through the tunnel. */
    @Throws(FortiTunnelException.NotEstablished::class)
    suspend fun send(ip: ByteArray) {
        val stream = this.stream
        val session = this.session
        if (stream == null || session == null || finished.get()) throw FortiTunnelException.NotEstablished()
        // A null payload from the session is reported as NotEstablished, and nothing is written.
        val payload = sessionLock.withLock { session.send(ip) } ?: throw FortiTunnelException.NotEstablished()
        write(stream, FortinetFrame.encode(payload))
    }

    /**
     * Send the PPP Terminate-Request and close the stream. If the flush does not
     * finish within [timeoutMs], hard-abort via [abort] and invoke [onGaveUp]
     * instead, so a hung close cannot strand the stream or scope.
     */
    suspend fun close(timeoutMs: Long = CLOSE_TIMEOUT_MS, onGaveUp: (() -> Unit)? = null) {
        val session = this.session
        val stream = this.stream
        if (session == null || stream == null || finished.get()) {
            shutdown(null, null); return
        }
        // The flush runs in the client scope so that abort() can cancel it. The timeout only
        // bounds the wait on join.
        val flush = scope.launch {
            val outputs = sessionLock.withLock { session.close(clock()) }
            for (output in outputs) {
                if (output is PppOutput.Transmit) {
                    // A failed write is ignored, so the remaining outputs are still attempted.
                    runCatching { write(stream, FortinetFrame.encode(output.bytes)) }
                }
            }
        }
        val finishedInTime = withTimeoutOrNull(timeoutMs) { flush.join(); true }
        if (finishedInTime != true) {
            abort()
            onGaveUp?.invoke()
            return
        }
        shutdown(null, null)
    }

    // ---------------------------------------------------------- internals --

    private suspend fun write(target: FortiByteStream, bytes: ByteArray) {
        // This serializes frames from send, handle and close so their bytes never interleave on
        // the stream.
        writeLock.withLock { target.send(bytes) }
    }

    private fun startLoops(session: PppSession, stream: FortiByteStream) {
        readJob = scope.launch {
            val startOutputs = sessionLock.withLock { session.start(clock()) }
            handle(startOutputs)
            // Split the stream into Fortinet frames and feed them to the PPP session.
            val parser = FortinetFrameParser()
            var pending = ByteArray(0)
            var headerJudged = false
            while (isActive) {
                val chunk = try {
                    stream.receive()
                } catch (e: CancellationException) {
                    // Cancellation from shutdown or abort must end the loop, not be reported as a
                    // dropped connection.
                    throw e
                } catch (e: Exception) {
                    val msg = e.message ?: e.javaClass.simpleName
                    shutdown(PppEvent.Failed(tr("соединение с шлюзом оборвано: %s", msg)), null)
                    return@launch
                }
                // An empty chunk is taken as end of stream.
                if (chunk.isEmpty()) {
                    shutdown(PppEvent.Terminated(tr("шлюз закрыл соединение")), null)
                    return@launch
                }
                // Judge the first bytes: "HTTP/" instead of a frame means the gateway
                // refused the tunnel, and naming the status line beats letting
                // the frame parser say something useless.
                val bytes = if (!headerJudged) {
                    pending += chunk
                    // The verdict needs five bytes. A first chunk of "HT" is held in pending until
                    // more bytes arrive.
                    if (pending.size < 5) continue
                    headerJudged = true
                    if (String(pending, 0, 5, Charsets.ISO_8859_1) == "HTTP/") {
                        // Only the first 64 bytes go into the message, which is usually enough for
                        // the status line.
                        val line = String(pending.take(64).toByteArray(), Charsets.UTF_8)
                        shutdown(PppEvent.Failed(tr("шлюз не открыл туннель: %s", line)), null)
                        return@launch
                    }
                    // The bytes gathered while judging are fed whole, so nothing received before
                    // the verdict is lost. Later chunks go straight to the parser.
                    pending
                } else {
                    chunk
                }
                try {
                    for (frame in parser.feed(bytes)) {
                        val outputs = sessionLock.withLock { session.receive(frame, clock()) }
                        handle(outputs)
                    }
                } catch (e: FortinetFrameParser.BadHeader) {
                    shutdown(PppEvent.Failed(tr("плохой кадр от шлюза")), null)
                    return@launch
                }
            }
        }
        timerJob = scope.launch {
            while (isActive) {
                val wake = sessionLock.withLock { session.nextWakeup }
                // without a wakeup time, check again after a second
                val delay = wake?.let { (it - clock()).coerceAtLeast(0.01) }
                    ?.coerceAtMost(1.0) ?: 1.0
                kotlinx.coroutines.delay((delay * 1000).toLong())
                // Shutdown may have happened during the sleep, so the session is not ticked after
                // finishing.
                if (!isActive || finished.get()) return@launch
                val outputs = sessionLock.withLock { session.tick(clock()) }
                handle(outputs)
            }
        }
    }

    private suspend fun handle(outputs: List<PppOutput>) {
        for (output in outputs) {
            when (output) {
                is PppOutput.Transmit -> stream?.let { target ->
                    runCatching { write(target, FortinetFrame.encode(output.bytes)) }
                }
                is PppOutput.Ip -> incoming.trySend(output.bytes)
                is PppOutput.Event -> {
                    val event = output.event
                    events.trySend(event)
                    when (event) {
                        is PppEvent.NetworkOpened -> waiter?.complete(event.info)
                        is PppEvent.Failed -> shutdown(null, FortiTunnelException.Ppp(event.reason))
                        is PppEvent.Terminated -> shutdown(null, FortiTunnelException.Ppp(event.reason))
                        PppEvent.EchoTimeout -> shutdown(
                            null, FortiTunnelException.Ppp(tr("шлюз не отвечает на эхо")))
                        PppEvent.LinkOpened, PppEvent.NetworkClosed -> Unit
                    }
                }
            }
        }
    }

    private fun shutdown(reason: PppEvent?, waiterError: FortiTunnelException?) {
        // Only the first call does the teardown, and later calls return at once. The first reason
        // and error are the ones reported.
        if (!finished.compareAndSet(false, true)) return
        // A Failed or Terminated reason replaces waiterError below. Everything else falls back to
        // Closed.
        var error: FortiTunnelException = waiterError ?: FortiTunnelException.Closed()
        if (reason != null) {
            events.trySend(reason)
            when (reason) {
                is PppEvent.Failed -> error = FortiTunnelException.Ppp(reason.reason)
                is PppEvent.Terminated -> error = FortiTunnelException.Ppp(reason.reason)
                else -> {}
            }
        }
        // This fails the await in establish(). Its catch then calls shutdown again, which does
        // nothing.
        waiter?.completeExceptionally(error)
        waiter = null
        stream?.close()
        incoming.close()
        events.close()
        readJob?.cancel()
        timerJob?.cancel()
        scope.cancel()
    }

    private fun octets(dotted: String?): ByteArray? {
        if (dotted == null) return null
        val parts = dotted.split('.').mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
        if (parts.size != 4 || dotted.split('.').size != 4) return null
        return ByteArray(4) { parts[it].toByte() }
    }

    companion object {
        /** Budget for the Terminate flush; see [close]. */
        const val CLOSE_TIMEOUT_MS = 1500L
    }
}
