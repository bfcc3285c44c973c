/*
 * Drives one PPP link as a state machine with no threads or I/O of its own: the caller feeds
 * incoming frames to receive, calls tick once nextWakeup has passed, and acts on each returned
 * PppOutput (a frame to transmit, an IP payload or an event). start opens LCP, LCP's Opened event
 * opens IPCP, and IPCP's Opened event turns the negotiated values into networkInfo, after which
 * send and receive pass IP traffic. The finished flag is set by close, by an echo timeout, by an
 * IPCP Protocol-Reject or by any LCP or IPCP Closed or Failed event, and after that every entry
 * point returns nothing. Times are caller-supplied Doubles, in the same unit as echoInterval.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr

/** Runs a PPP link: LCP first, then IPCP, then carries IP packets. */
class PppSession(private val configuration: PppConfiguration) {
    private val lcpPolicy = LcpPolicy(mru = configuration.mru, magic = configuration.magic)
    private val ipcpPolicy = IpcpPolicy(requestedAddress = configuration.requestedAddress, requestDns = configuration.requestDns)
    private val lcp: ControlProtocol = ControlProtocol(PppProtocol.LCP, lcpPolicy, configuration.restartInterval, configuration.maxConfigure)
    private val ipcp: ControlProtocol = ControlProtocol(PppProtocol.IPCP, ipcpPolicy, configuration.restartInterval, configuration.maxConfigure)

    /**
     * Non-null only from IPCP Opened until a restart, Closed or Failed event clears it, so it
     * shows whether IP traffic can flow.
     */
    var networkInfo: PppNetworkInfo? = null
        private set
    var ipPacketsSent: Int = 0
        private set
    var ipPacketsReceived: Int = 0
        private set
    private var finished = false
    /**
     * Time the next Echo-Request is due; it stays null unless LCP opens with a positive
     * echoInterval, so a zero interval sends no keepalives.
     */
    private var echoDue: Double? = null
    /**
     * Echo-Requests sent since the last Echo-Reply; any Echo-Reply sets it back to 0.
     */
    private var echoOutstanding = 0

    val isNetworkUp: Boolean get() = networkInfo != null && ipcp.isOpened && !finished
    /**
     * Earliest pending deadline: with an LCP deadline of 12.0 and echoDue 10.5 it returns 10.5;
     * null means no timer is pending.
     */
    val nextWakeup: Double? get() = listOfNotNull(lcp.nextDeadline, ipcp.nextDeadline, echoDue).minOrNull()

    fun start(now: Double): List<PppOutput> = translateControl(lcp.open(now), Layer.LCP, now)

    fun receive(packet: ByteArray, now: Double): List<PppOutput> {
        if (finished) return emptyList()
        // A frame that cannot be split is dropped without a reply.
        val pp = PppPacket.split(packet) ?: return emptyList()
        // IPCP frames are ignored until LCP is open and IP frames until the network is up; an
        // unknown protocol gets a Protocol-Reject only while LCP is open.
        return when (pp.protocolNumber) {
            // LCP
            PppProtocol.LCP -> receiveLcp(pp.body, now)
            // IPCP
            PppProtocol.IPCP -> if (lcp.isOpened) translateControl(ipcp.receive(pp.body, now), Layer.IPCP, now) else emptyList()
            // IPv4
            PppProtocol.IP -> if (isNetworkUp) { ipPacketsReceived++; listOf(PppOutput.Ip(pp.body)) } else emptyList()
            else -> if (lcp.isOpened) listOf(PppOutput.Transmit(protocolReject(pp.protocolNumber, pp.body))) else emptyList()
        }
    }

    fun tick(now: Double): List<PppOutput> {
        if (finished) return emptyList()
        // LCP ticks first, so if its events end the session, the finished check below skips the
        // IPCP tick.
        val out = translateControl(lcp.tick(now), Layer.LCP, now).toMutableList()
        if (!finished) out += translateControl(ipcp.tick(now), Layer.IPCP, now)
        echoDue?.let { due ->
            if (!finished && now >= due && lcp.isOpened) {
                // The limit is checked before the next request is sent: with echoFailures 3,
                // requests go out at counts 0, 1 and 2, and the next due time, reached with the
                // count at 3, ends the session with EchoTimeout.
                if (echoOutstanding >= configuration.echoFailures) {
                    finished = true
                    out += PppOutput.Event(PppEvent.EchoTimeout)
                } else {
                    echoOutstanding++
                    echoDue = now + configuration.echoInterval
                    // The Echo-Request body is our magic number as 4 bytes.
                    val body = byteArrayOf() + LcpPolicy.bytes32(lcpPolicy.magicInUse)
                    // Echo-Request
                    val packet = ControlPacket(ControlPacket.Code.ECHO_REQUEST, lcp.nextIdentifier(), body)
                    out += PppOutput.Transmit(PppPacket.make(PppProtocol.LCP, packet.encode()))
                }
            }
        }
        return out
    }

    fun send(ip: ByteArray): ByteArray? {
        // Returns null while the network is down, and only frames that are actually built are
        // counted.
        if (!isNetworkUp) return null
        ipPacketsSent++
        return PppPacket.make(PppProtocol.IP, ip)
    }

    fun close(now: Double): List<PppOutput> {
        if (finished) return emptyList()
        finished = true
        val out = mutableListOf<PppOutput>()
        // IPCP's terminate packets are queued before LCP's, so the network layer goes down before
        // the link.
        for (p in ipcp.close().packets) out += PppOutput.Transmit(p)
        for (p in lcp.close().packets) out += PppOutput.Transmit(p)
        out += PppOutput.Event(PppEvent.Terminated(tr("закрыто клиентом")))
        return out
    }

    private fun receiveLcp(body: ByteArray, now: Double): List<PppOutput> {
        val outcome = lcp.receive(body, now)
        val out = translateControl(outcome, Layer.LCP, now).toMutableList()
        val unhandled = outcome.unhandled
        if (unhandled != null && lcp.isOpened) {
            when (unhandled.code) {
                // Echo-Request: answer with an Echo-Reply
                ControlPacket.Code.ECHO_REQUEST -> {
                    // Drops the peer's 4-byte magic number and echoes back any bytes after it
                    // behind our own magic.
                    val tail = if (unhandled.data.size > 4) unhandled.data.copyOfRange(4, unhandled.data.size) else byteArrayOf()
                    val response = ControlPacket(ControlPacket.Code.ECHO_REPLY, unhandled.identifier, LcpPolicy.bytes32(lcpPolicy.magicInUse) + tail)
                    out += PppOutput.Transmit(PppPacket.make(PppProtocol.LCP, response.encode()))
                }
                // Echo-Reply
                ControlPacket.Code.ECHO_REPLY -> echoOutstanding = 0
                // Discard-Request
                ControlPacket.Code.DISCARD_REQUEST -> Unit // Ignore.
                // Protocol-Reject
                ControlPacket.Code.PROTOCOL_REJECT -> if (unhandled.data.size >= 2) {
                    // The rejected protocol is the big-endian 16-bit value in the first two data
                    // bytes; only a rejection of IPCP ends the session, and any other value is
                    // ignored.
                    val rejected = ((unhandled.data[0].toInt() and 0xFF) shl 8) or (unhandled.data[1].toInt() and 0xFF)
                    if (rejected == PppProtocol.IPCP) {
                        finished = true
                        out += PppOutput.Event(PppEvent.Failed(tr("шлюз отверг IPCP")))
                    }
                }
                // Anything else gets a Code-Reject
                else -> {
                    // The rejected packet is cut to mru - 8 bytes; for an mru of 1500, at most
                    // 1492 bytes are echoed.
                    val reject = ControlPacket(ControlPacket.Code.CODE_REJECT, lcp.nextIdentifier(), unhandled.encode().take(configuration.mru - 8).toByteArray())
                    out += PppOutput.Transmit(PppPacket.make(PppProtocol.LCP, reject.encode()))
                }
            }
        }
        return out
    }

    private enum class Layer { LCP, IPCP }

    /**
     * Packets are placed ahead of events, and LCP Opened recurses with ipcp.open, so IPCP's first
     * packets go out in the same list as the LinkOpened event.
     */
    private fun translateControl(outcome: ControlOutput, layer: Layer, now: Double): List<PppOutput> {
        val out = mutableListOf<PppOutput>()
        for (packet in outcome.packets) out += PppOutput.Transmit(packet)
        for (event in outcome.events) {
            when {
                layer == Layer.LCP && event == ControlEvent.Opened -> {
                    out += PppOutput.Event(PppEvent.LinkOpened)
                    if (configuration.echoInterval > 0) echoDue = now + configuration.echoInterval
                    out += translateControl(ipcp.open(now), Layer.IPCP, now)
                }
                // An LCP restart drops the network and resets IPCP, so IPCP negotiates again once
                // LCP reopens.
                layer == Layer.LCP && event == ControlEvent.Restarted -> {
                    if (networkInfo != null) out += PppOutput.Event(PppEvent.NetworkClosed)
                    networkInfo = null
                    ipcp.reset()
                }
                layer == Layer.IPCP && event == ControlEvent.Restarted -> {
                    if (networkInfo != null) out += PppOutput.Event(PppEvent.NetworkClosed)
                    networkInfo = null
                }
                layer == Layer.LCP && event is ControlEvent.Closed -> {
                    finished = true
                    out += PppOutput.Event(PppEvent.Terminated(event.reason))
                }
                layer == Layer.LCP && event is ControlEvent.Failed -> {
                    finished = true
                    out += PppOutput.Event(PppEvent.Failed("LCP: ${event.reason}"))
                }
                layer == Layer.IPCP && event == ControlEvent.Opened -> {
                    // Records the IPCP results together with the peer MRU from LCP.
                    val info = PppNetworkInfo(ipcpPolicy.address, ipcpPolicy.peerAddress, ipcpPolicy.primaryDns, ipcpPolicy.secondaryDns, lcpPolicy.peerMru)
                    networkInfo = info
                    out += PppOutput.Event(PppEvent.NetworkOpened(info))
                }
                layer == Layer.IPCP && event is ControlEvent.Closed -> {
                    networkInfo = null
                    finished = true
                    out += PppOutput.Event(PppEvent.Terminated("IPCP: ${event.reason}"))
                }
                layer == Layer.IPCP && event is ControlEvent.Failed -> {
                    networkInfo = null
                    finished = true
                    out += PppOutput.Event(PppEvent.Failed("IPCP: ${event.reason}"))
                }
            }
        }
        return out
    }

    private fun protocolReject(number: Int, body: ByteArray): ByteArray {
        // The data is the 2-byte protocol number followed by the body, trimmed to peerMru - 8
        // bytes and never to a negative count; 0x1234 with a peerMru of 1500 gives 0x12, 0x34,
        // then at most 1492 body bytes.
        val data = byteArrayOf((number shr 8).toByte(), number.toByte()) + body.take(maxOf(lcpPolicy.peerMru - 8, 0)).toByteArray()
        // Protocol-Reject
        return PppPacket.make(PppProtocol.LCP, ControlPacket(ControlPacket.Code.PROTOCOL_REJECT, lcp.nextIdentifier(), data).encode())
    }
}

/**
 * Two nulls compare equal, a single null never does, and two arrays compare by content.
 */
internal fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean = when {
    this == null || other == null -> this == null && other == null
    else -> contentEquals(other)
}
