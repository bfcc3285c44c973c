// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// the gateway's end of one tunnel, PPP (LCP, IPCP, IPv4) in Fortinet frames.
package stubs.gateway

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PppTunnel internal constructor(
    private val gateway: FortiGatewayStandIn,
    val session: FortiGatewayStandIn.LoginSession,
    private val socket: Socket,
    private val output: OutputStream,
) {
    class Option(val type: Int, val value: ByteArray)

    private val settings = gateway.settings
    private val lock = Any()
    private val random = SecureRandom()
    private var identifier = random.nextInt(256)
    private var magic = freshMagic()

    /** The client's LCP magic and MRU, as it asked for them. */
    @Volatile var clientMagic: Long? = null
        private set
    @Volatile var clientMru = 1500
        private set
    /** IPCP is open: IPv4 flows. */
    @Volatile var isUp = false
        private set
    @Volatile var isClosed = false
        private set
    /** LCP Echo-Requests from the client that were answered. */
    val keepalivesAnswered = AtomicInteger()
    val ipPacketsReceived = AtomicInteger()
    val ipPacketsSent = AtomicInteger()
    /** IPv4 packets from the client that none of the gateway's own services took. */
    val received = LinkedBlockingQueue<ByteArray>()
    private var terminating: ScheduledFuture<*>? = null

    private val lcp = Negotiation(LCP, "LCP", mutableListOf(Option(1, u16(settings.mru)), Option(5, u32(magic))), ::judgeLcp) {
        gateway.record("LCP open with ${session.user.name}: client MRU $clientMru, magic ${clientMagic?.let { "%08x".format(it) }}")
        ipcp.sendRequest()
    }
    private val ipcp = Negotiation(IPCP, "IPCP", mutableListOf(Option(3, Ip.bytes(settings.peer))), ::judgeIpcp) {
        isUp = true
        gateway.tunnelsOpened.incrementAndGet()
        gateway.record("IPCP open with ${session.user.name}: client ${Ip.text(session.address)}, gateway ${settings.peerAddress}, DNS ${settings.dnsServers.joinToString(",")}")
    }

    internal fun run(input: InputStream) {
        synchronized(lock) { lcp.sendRequest() }
        try {
            while (!isClosed) {
                val header = input.readNBytes(6)
                if (header.isEmpty()) break
                if (header.size < 6) throw IOException("connection closed inside a frame header")
                val total = u16(header, 0)
                val length = u16(header, 4)
                if (u16(header, 2) != 0x5050 || total != length + 6 || length == 0) {
                    gateway.record("bad frame header ${header.joinToString(" ") { "%02x".format(it) }}: closing")
                    break
                }
                val payload = input.readNBytes(length)
                if (payload.size < length) throw IOException("connection closed inside a frame")
                synchronized(lock) { receive(payload) }
            }
        } catch (e: IOException) {
            if (!isClosed) gateway.record("tunnel of ${session.user.name} dropped: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            close()
        }
    }

    /** Ends the session as a gateway does: LCP Terminate-Request, then the connection closes on the Ack or after 1.5 s. */
    fun terminate(reason: String = "session ended by the administrator") {
        synchronized(lock) {
            if (isClosed || terminating != null) return
            gateway.record("ending the session of ${session.user.name}: $reason")
            isUp = false
            control(LCP, TERMINATE_REQUEST, nextIdentifier(), reason.toByteArray())
            // Only one Terminate-Request is sent, and the connection closes after 1.5 s if no Ack
            // comes, whereas the PPP standard (RFC 1661) resends it on the restart timer up to
            // Max-Terminate times, 2 by default, before giving up.
            terminating = gateway.timers.schedule(::close, 1500, TimeUnit.MILLISECONDS)
        }
    }

    /** Sends an IPv4 packet to the client, as if from the network behind the gateway. */
    fun send(ip: ByteArray) {
        synchronized(lock) {
            check(isUp) { "the tunnel is not up" }
            frame(IPV4, ip)
            ipPacketsSent.incrementAndGet()
        }
    }

    fun close() {
        synchronized(lock) {
            if (isClosed) return
            isClosed = true
            isUp = false
            terminating?.cancel(false)
            lcp.stop()
            ipcp.stop()
        }
        runCatching { socket.close() }
        gateway.tunnelEnded(this)
        gateway.record("tunnel of ${session.user.name} closed")
    }

    // ----------------------------------------------------------------------------------------

    private fun receive(frame: ByteArray) {
        // Address and control fields may come first; the protocol field may be compressed (odd first byte).
        val at = if (frame.size >= 2 && frame[0] == 0xFF.toByte() && frame[1] == 0x03.toByte()) 2 else 0
        if (frame.size <= at) return
        val compressed = frame[at].toInt() and 1 == 1
        if (!compressed && frame.size < at + 2) return
        val protocol = if (compressed) frame[at].toInt() and 0xFF else u16(frame, at)
        val body = frame.copyOfRange(at + if (compressed) 1 else 2, frame.size)
        when (protocol) {
            LCP -> lcpPacket(body)
            // Network-layer packets before LCP is open are silently discarded (RFC 1661).
            IPCP -> if (lcp.opened) controlPacket(body)?.let { (code, id, data) ->
                when (code) {
                    TERMINATE_REQUEST -> {
                        control(IPCP, TERMINATE_ACK, id, ByteArray(0))
                        isUp = false
                        ipcp.stop()
                        gateway.record("IPCP closed by ${session.user.name}")
                    }
                    in 1..4 -> ipcp.receive(code, id, data)
                    TERMINATE_ACK -> Unit
                    else -> control(IPCP, CODE_REJECT, nextIdentifier(), body)
                }
            }
            IPV4 -> if (isUp) ipPacket(body)
            else -> if (lcp.opened) {
                gateway.record("protocol 0x%04x from ${session.user.name} rejected".format(protocol))
                control(LCP, PROTOCOL_REJECT, nextIdentifier(), u16(protocol) + body)
            }
        }
    }

    private fun lcpPacket(body: ByteArray) {
        val (code, id, data) = controlPacket(body) ?: return
        when (code) {
            in 1..4 -> lcp.receive(code, id, data)
            TERMINATE_REQUEST -> {
                control(LCP, TERMINATE_ACK, id, ByteArray(0))
                gateway.record("${session.user.name} ended the session: ${String(data, Charsets.UTF_8)}")
                close()
            }
            TERMINATE_ACK -> if (terminating != null) {
                gateway.record("${session.user.name} acknowledged the end of the session")
                close()
            }
            CODE_REJECT, PROTOCOL_REJECT -> gateway.record("${session.user.name} rejected our code/protocol: ${hex(data.take(6).toByteArray())}")
            ECHO_REQUEST -> if (lcp.opened) {
                // The reply carries our magic, then whatever followed the sender's magic.
                control(LCP, ECHO_REPLY, id, u32(magic) + data.drop(4).toByteArray())
                keepalivesAnswered.incrementAndGet()
            }
            ECHO_REPLY, DISCARD_REQUEST -> Unit
            else -> control(LCP, CODE_REJECT, nextIdentifier(), body.take(settings.mru - 4).toByteArray())
        }
    }

    private fun ipPacket(packet: ByteArray) {
        ipPacketsReceived.incrementAndGet()
        val reply = GatewayServices.answer(packet, settings) { gateway.record(it) }
        if (reply != null) {
            frame(IPV4, reply)
            ipPacketsSent.incrementAndGet()
        } else {
            gateway.record("packet from ${session.user.name}: ${GatewayServices.describe(packet)}")
            // Packets that none of the gateway's services answer are queued for the test to read,
            // not forwarded as a real gateway forwards them to the network behind it.
            received += packet
        }
    }

    private class Verdict {
        val rejected = mutableListOf<Option>()
        val naked = mutableListOf<Option>()
    }

    /** The client's LCP options: MRU, ACCM and magic are taken, anything else rejected. */
    private fun judgeLcp(options: List<Option>): Verdict = Verdict().apply {
        for (option in options) {
            when {
                option.type == 1 && option.value.size == 2 ->
                    if (u16(option.value, 0) < 576) naked += Option(1, u16(576)) else clientMru = u16(option.value, 0)
                option.type == 2 && option.value.size == 4 -> Unit
                option.type == 5 && option.value.size == 4 -> {
                    val value = u32(option.value)
                    // Zero or our own magic (a looped line) gets a fresh value back.
                    if (value == 0L || value == magic) naked += Option(5, u32(freshMagic())) else clientMagic = value
                }
                else -> rejected += option
            }
        }
    }

    /** The client's IPCP options: its address must be the pool address, DNS the gateway's servers. */
    private fun judgeIpcp(options: List<Option>): Verdict = Verdict().apply {
        for (option in options) {
            val want = when (option.type) {
                3 -> session.address
                129 -> settings.dns.getOrNull(0)
                131 -> settings.dns.getOrNull(1)
                else -> null
            }
            when {
                want == null || option.value.size != 4 -> rejected += option
                Ip.of(option.value) != want -> naked += Option(option.type, Ip.bytes(want))
            }
        }
    }

    /** One side of a Configure exchange as the gateway runs it: its own request, and its verdict on the client's. */
    private inner class Negotiation(
        val protocol: Int,
        val name: String,
        val own: MutableList<Option>,
        val judge: (List<Option>) -> Verdict,
        val onOpened: () -> Unit,
    ) {
        var opened = false
        private var ackSent = false
        private var ackReceived = false
        private var requestId = -1
        private var requestData = ByteArray(0)
        private var sent = 0
        private var timer: ScheduledFuture<*>? = null

        fun sendRequest() {
            requestId = nextIdentifier()
            requestData = encode(own)
            sent++
            control(protocol, CONFIGURE_REQUEST, requestId, requestData)
            timer?.cancel(false)
            val id = requestId
            // The interval comes from the settings, where it is 1 s by default, while RFC 1661
            // suggests 3 s as the default Restart timer.
            timer = gateway.timers.schedule({ synchronized(lock) { retransmit(id) } },
                (settings.restartSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
        }

        private fun retransmit(id: Int) {
            if (isClosed || ackReceived || id != requestId) return
            // After the tenth unanswered request the session is ended with a Terminate-Request,
            // whereas RFC 1661 treats Max-Configure running out as the layer finishing without
            // sending one.
            if (sent >= 10) terminate("$name: no answer to ${sent} Configure-Requests") else sendRequest()
        }

        fun receive(code: Int, id: Int, data: ByteArray) {
            val options = parseOptions(data) ?: return gateway.record("$name: malformed options from ${session.user.name}")
            when (code) {
                CONFIGURE_REQUEST -> {
                    if (opened) {
                        // The client starts over: this layer goes down and we ask again too.
                        gateway.record("$name: ${session.user.name} renegotiates")
                        stop()
                        if (protocol == LCP) { isUp = false; ipcp.stop() } else isUp = false
                        sendRequest()
                    }
                    val verdict = judge(options)
                    ackSent = verdict.rejected.isEmpty() && verdict.naked.isEmpty()
                    when {
                        verdict.rejected.isNotEmpty() -> control(protocol, CONFIGURE_REJECT, id, encode(verdict.rejected))
                        verdict.naked.isNotEmpty() -> control(protocol, CONFIGURE_NAK, id, encode(verdict.naked))
                        // An Ack repeats the request's options byte for byte.
                        else -> control(protocol, CONFIGURE_ACK, id, data)
                    }
                }
                CONFIGURE_ACK -> if (id == requestId && data.contentEquals(requestData)) {
                    ackReceived = true
                    timer?.cancel(false)
                } else {
                    gateway.record("$name: Configure-Ack from ${session.user.name} does not match our request")
                }
                CONFIGURE_NAK -> if (id == requestId) {
                    for (naked in options) {
                        val index = own.indexOfFirst { it.type == naked.type }
                        // A NAKed magic means a looped line: pick a new one rather than take the suggestion.
                        val value = if (protocol == LCP && naked.type == 5) u32(freshMagic().also { magic = it }) else naked.value
                        if (index >= 0) own[index] = Option(naked.type, value)
                    }
                    sendRequest()
                }
                CONFIGURE_REJECT -> if (id == requestId) {
                    own.removeAll { mine -> options.any { it.type == mine.type } }
                    sendRequest()
                }
            }
            if (ackSent && ackReceived && !opened) {
                opened = true
                onOpened()
            }
        }

        /** This layer down: a later Configure-Request starts it again. */
        fun stop() {
            opened = false
            sent = 0
            ackSent = false
            ackReceived = false
            timer?.cancel(false)
        }
    }

    // ----------------------------------------------------------------------------------------

    private fun nextIdentifier(): Int {
        identifier = (identifier + 1) and 0xFF
        return identifier
    }

    private fun freshMagic(): Long = (random.nextInt().toLong() and 0xFFFFFFFFL).takeIf { it != 0L } ?: 1L

    private fun control(protocol: Int, code: Int, id: Int, data: ByteArray) =
        frame(protocol, byteArrayOf(code.toByte(), id.toByte()) + u16(data.size + 4) + data)

    private fun frame(protocol: Int, body: ByteArray) {
        if (isClosed) return
        try {
            writeFrame(output, u16(protocol) + body)
        } catch (e: IOException) {
            gateway.record("write to ${session.user.name} failed: ${e.message}")
            close()
        }
    }

    private fun controlPacket(body: ByteArray): Triple<Int, Int, ByteArray>? {
        if (body.size < 4) return null
        val length = u16(body, 2)
        if (length < 4 || length > body.size) return null
        return Triple(body[0].toInt() and 0xFF, body[1].toInt() and 0xFF, body.copyOfRange(4, length))
    }

    private fun parseOptions(data: ByteArray): List<Option>? {
        val options = mutableListOf<Option>()
        var at = 0
        while (at < data.size) {
            if (at + 2 > data.size) return null
            val length = data[at + 1].toInt() and 0xFF
            if (length < 2 || at + length > data.size) return null
            options += Option(data[at].toInt() and 0xFF, data.copyOfRange(at + 2, at + length))
            at += length
        }
        return options
    }

    private fun encode(options: List<Option>): ByteArray =
        options.fold(ByteArray(0)) { acc, o -> acc + byteArrayOf(o.type.toByte(), (o.value.size + 2).toByte()) + o.value }

    private companion object {
        const val LCP = 0xC021
        const val IPCP = 0x8021
        const val IPV4 = 0x0021
        const val CONFIGURE_REQUEST = 1
        const val CONFIGURE_ACK = 2
        const val CONFIGURE_NAK = 3
        const val CONFIGURE_REJECT = 4
        const val TERMINATE_REQUEST = 5
        const val TERMINATE_ACK = 6
        const val CODE_REJECT = 7
        const val PROTOCOL_REJECT = 8
        const val ECHO_REQUEST = 9
        const val ECHO_REPLY = 10
        const val DISCARD_REQUEST = 11

        fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
        fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
        fun u32(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
        fun u32(bytes: ByteArray) = Ip.of(bytes).toLong() and 0xFFFFFFFFL
        fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it) }
    }
}
