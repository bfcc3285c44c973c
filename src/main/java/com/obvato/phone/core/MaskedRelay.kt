/*
 * Relays UDP datagrams between a local WireGuard engine and a server. A local socket opened by
 * start receives engine packets, seals each with WireGuardMask and sends it over a connected
 * remote socket. A reader thread per remote socket opens the server's replies and sends them to
 * the remembered local peer. The remote socket is replaced by rebind, by a background retry when
 * opening fails, and when a handshake initiation repeats without a reply. lock guards start, stop
 * and socket swaps, volatile flags carry state between threads, and atomic counters feed the
 * counters snapshot.
 */
package com.obvato.phone.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicLong

/**
 * UDP-мост между локальным движком WireGuard и сервером: исходящие пакеты
 * маскируются через [WireGuardMask], входящие раскрываются обратно.
 */
class MaskedRelay @Throws(UnknownHostException::class) constructor(
    private val serverHost: InetAddress,
    private val serverPort: Int,
    /**
     * Порт движка WireGuard. Ноль: принимать от любого локального отправителя
     * и отвечать последнему из них.
     */
    private val wireguardPort: Int = 0,
    /**
     * Вызывается для каждого нового сокета к серверу перед connect.
     */
    private val protect: ((DatagramSocket) -> Unit)? = null,
) {
    companion object {
        /**
         * Свободный UDP-порт на момент вызова.
         */
        @Throws(SocketException::class)
        fun freeLocalPort(): Int = DatagramSocket(0).use { it.localPort }

        /**
         * Pause before each reopen attempt in retryOpen, the first attempt included.
         */
        private const val REOPEN_DELAY_MS = 1_000L

    }

    /**
     * Every assignment of remote is made under this lock, so swaps from the local loop, rebind and
     * retryOpen do not interleave.
     */
    private val lock = Any()

    /**
     * The getter reads each counter separately, so a snapshot need not be mutually consistent.
     */
    class Counters(
        val sentPackets: Long,
        val sentBytes: Long,
        val receivedPackets: Long,
        val receivedBytes: Long,
        val rejectedPackets: Long,
        val sendErrors: Long,
        val rebinds: Long,
    )

    private val sent = AtomicLong()
    private val sentBytes = AtomicLong()
    private val received = AtomicLong()
    private val receivedBytes = AtomicLong()
    private val rejected = AtomicLong()
    private val sendErrors = AtomicLong()
    private val rebinds = AtomicLong()

    /**
     * Written by the local loop and read by the remote loop. When wireguardPort is zero, it stays
     * null until the first local packet and is then updated on every one.
     */
    @Volatile
    private var localPeer: InetSocketAddress? =
        if (wireguardPort > 0) InetSocketAddress(InetAddress.getByAddress(ByteArray(0)), wireguardPort)
        else null

    private var local: DatagramSocket? = null
    private var remote: DatagramSocket? = null

    @Volatile
    private var running = false

    /**
     * Set when an initiation is seen and cleared by any accepted reply.
     */
    @Volatile
    private var awaitingReply = false

    /**
     * Zero before start and after stop.
     */
    val localPort: Int get() = local?.localPort ?: 0

    val counters: Counters
        get() = Counters(
            sent.get(),
            sentBytes.get(),
            received.get(),
            receivedBytes.get(),
            rejected.get(),
            sendErrors.get(),
            rebinds.get(),
        )

    @Throws(SocketException::class, UnknownHostException::class)
    fun start(): Int = synchronized(lock) {
        check(!running) { "already started" }
        val local = DatagramSocket(0, InetAddress.getByAddress(ByteArray(0)))
        this.local = local
        // Must be true before tryOpenRemote, because the reader thread it starts exits at once
        // while running is false.
        running = true
        remote = tryOpenRemote()
        // Сервер пока недоступен: переоткрываем сокет в фоне.
        if (remote == null) Thread({ retryOpen() }, "contour-relay-retry").apply {
            isDaemon = true
            start()
        }
        Thread({ localLoop(local) }, "contour-relay-local").apply {
            isDaemon = true
            start()
        }
        return local.localPort
    }

    /**
     * Closing the sockets unblocks receive in both loops, which then see running as false and
     * return.
     */
    fun stop() = synchronized(lock) {
        running = false
        local?.close()
        remote?.close()
        local = null
        remote = null
    }

    fun rebind() {
        val opened = synchronized(lock) {
            // Does nothing once stopped, so no retry thread starts after stop.
            if (!running) return
            remote?.close()
            remote = tryOpenRemote()
            // Counted even when the new socket could not be opened.
            rebinds.incrementAndGet()
            remote != null
        }
        if (!opened) Thread({ retryOpen() }, "contour-relay-retry").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Пытается открыть сокет к серверу раз в [REOPEN_DELAY_MS], пока мост работает
     * и сокета нет.
     */
    private fun retryOpen() {
        while (true) {
            Thread.sleep(REOPEN_DELAY_MS)
            synchronized(lock) {
                if (!running) return
                if (remote != null) return
                remote = tryOpenRemote()
                if (remote != null) return
            }
        }
    }

    private fun tryOpenRemote(): DatagramSocket? =
        try {
            openRemote()
        } catch (e: IOException) {
            null
        }

    private fun openRemote(): DatagramSocket {
        val socket = DatagramSocket()
        try {
            protect?.invoke(socket)
            socket.connect(InetSocketAddress(serverHost, serverPort))
        } catch (e: Exception) {
            // Без этого сокет бы утёк: connect не состоялся, а ссылки на него у
            // вызывающего нет и не будет.
            socket.close()
            // Non-IO failures, such as one from protect, are wrapped so that tryOpenRemote turns
            // them into null as well.
            throw if (e is IOException) e else IOException(e)
        }
        // The thread ends once this socket is closed by a later swap or by stop.
        Thread({ remoteLoop(socket) }, "contour-relay-remote").apply {
            isDaemon = true
            start()
        }
        return socket
    }

    private fun localLoop(socket: DatagramSocket) {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        while (running) {
            try {
                // receive shrinks length to the last datagram, which would otherwise cap the next
                // read; datagrams over 2048 bytes are truncated.
                packet.length = buffer.size
                socket.receive(packet)
            } catch (e: IOException) {
                if (!running || socket.isClosed) return
                continue
            }

            // С заданным портом движка принимаем только его пакеты с loopback;
            // иначе запоминаем отправителя как адресата ответов.
            if (wireguardPort > 0) {
                if (!packet.address.isLoopbackAddress || packet.port != wireguardPort) {
                    rejected.incrementAndGet()
                    continue
                }
            } else {
                localPeer = InetSocketAddress(packet.address, packet.port)
            }

            // Copied because buffer is reused for the next receive.
            val body = buffer.copyOf(packet.length)
            if (WireGuardMask.isHandshakeInitiation(body)) {
                // Повторный initiation без ответа от сервера: переоткрываем сокет.
                if (awaitingReply) synchronized(lock) {
                    if (running) {
                        remote?.close()
                        remote = tryOpenRemote()
                        rebinds.incrementAndGet()
                    }
                }
                // Also set after a reopen, so the new socket is watched for a reply too. For
                // example, a first initiation sets the flag; if a second one arrives before any
                // reply, the socket is reopened first.
                awaitingReply = true
                remote?.let { sendJunk(it) }
            }

            val wrapped = WireGuardMask.seal(
                body,
                WireGuardMask.randomBytes(12),
                WireGuardMask.randomTrailer(),
            )
            // With no remote socket, the sealed packet is dropped and no counter changes.
            val outgoing = remote ?: continue
            try {
                outgoing.send(DatagramPacket(wrapped, wrapped.size))
                sent.incrementAndGet()
                sentBytes.addAndGet(wrapped.size.toLong())
            } catch (e: IOException) {
                // Потерянный пакет только учитываем.
                sendErrors.incrementAndGet()
            }
        }
    }

    private fun remoteLoop(socket: DatagramSocket) {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        while (running && !socket.isClosed) {
            try {
                packet.length = buffer.size
                socket.receive(packet)
            } catch (e: SocketException) {
                if (socket.isClosed || !running) return
                continue
            } catch (e: IOException) {
                if (socket.isClosed || !running) return
                continue
            }

            // Datagrams that open returns null for, and replies that arrive before any local peer
            // is known, count as rejected.
            val inner = WireGuardMask.open(buffer, packet.length)
            val peer = localPeer
            if (inner == null || peer == null) {
                rejected.incrementAndGet()
                continue
            }
            received.incrementAndGet()
            // Counts the masked size as received, matching sentBytes, which counts sealed sizes.
            receivedBytes.addAndGet(packet.length.toLong())
            awaitingReply = false
            try {
                // local is read without the lock, and after stop it is null, so the reply is
                // silently skipped.
                local?.send(DatagramPacket(inner, inner.size, peer))
            } catch (e: IOException) {
                // Недоставленный ответ отбрасываем.
            }
        }
    }

    /**
     * Перед handshake-ом шлёт серверу несколько пакетов случайного размера.
     */
    private fun sendJunk(socket: DatagramSocket) {
        for (i in 0 until 4) {
            // A random byte modulo 131 plus 50 gives 50 to 180 bytes; for example, byte 200 gives
            // 200 % 131 + 50 = 119.
            val size = (WireGuardMask.randomBytes(1)[0].toInt() and 0xFF) % 131 + 50
            val payload = WireGuardMask.randomBytes(size)
            // Junk send failures are ignored and not counted in sendErrors.
            runCatching { socket.send(DatagramPacket(payload, payload.size)) }
        }
    }
}
