package com.obvato.phone.forti

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Splits DNS between the tunnel and the system.
 *
 * Queries sent to the virtual resolver address for a name under one of the split
 * domains are forwarded, over UDP, to the tunnel's first resolver; every other query
 * is handed back to be answered by the system resolver.
 *
 * All packets here are full IPv4 datagrams.
 */
class DnsSplitProxy(
    /** The resolver address guests send their queries to. */
    private val virtualAddress: ByteArray,
    /** Domains whose names are resolved through the tunnel. An empty list intercepts nothing. */
    domains: List<String>,
    /** The tunnel's resolvers; queries go to the first one. */
    private val gatewayDns: List<ByteArray>,
    /** Our end of the tunnel link, the source of forwarded queries. */
    private val localAddress: ByteArray,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /** What to do with one packet read off the TUN. */
    sealed interface Decision {
        /** Not a DNS query to the virtual resolver. */
        data object NotDns : Decision

        /** The query re-addressed to a tunnel resolver. */
        class ToGateway(val packet: ByteArray) : Decision

        /**
         * A query for the system resolver. [reply] wraps its answer in a
         * datagram back to the asker.
         */
        class ToSystem(
            val query: ByteArray,
            val reply: (ByteArray) -> ByteArray,
        ) : Decision
    }

    private val suffixes: List<String> = domains
        .map { it.trim().trim('.').lowercase() }
        .filter { it.isNotEmpty() }

    /** Forwarded queries, by the local port we sent from. */
    private val pending = ConcurrentHashMap<Int, Origin>()
    private val nextPort = AtomicInteger(PORT_BASE)

    /** Whether [name] is one of the split domains or lies under one. */
    fun covers(name: String): Boolean {
        val candidate = name.lowercase().trimEnd('.')
        return suffixes.any { candidate == it || candidate.endsWith(".$it") }
    }

    /** Judges one packet read off the TUN. */
    fun fromSystem(packet: ByteArray): Decision {
        val datagram = IpUdp.parse(packet) ?: return Decision.NotDns
        if (datagram.destinationPort != DNS_PORT || !datagram.destination.contentEquals(virtualAddress)) {
            return Decision.NotDns
        }
        val name = DnsProbe.queryName(datagram.payload)
        val source = datagram.source
        val sourcePort = datagram.sourcePort

        if (name == null || gatewayDns.isEmpty() || !covers(name)) {
            return Decision.ToSystem(datagram.payload) { reply ->
                IpUdp.build(virtualAddress, DNS_PORT, source, sourcePort, reply)
            }
        }

        expire()
        val local = nextPort.getAndUpdate { if (it >= PORT_LAST) PORT_BASE else it + 1 }
        pending[local] = Origin(address = source, port = sourcePort, at = clock())
        return Decision.ToGateway(
            IpUdp.build(localAddress, local, gatewayDns.first(), DNS_PORT, datagram.payload),
        )
    }

    /**
     * A reply forwarded in from a tunnel resolver, re-addressed so the guest believes
     * the virtual resolver answered. `null` if it is neither for us nor one we asked.
     */
    fun fromGateway(packet: ByteArray): ByteArray? {
        val datagram = IpUdp.parse(packet) ?: return null
        if (datagram.sourcePort != DNS_PORT) return null
        if (datagram.destinationPort !in PORT_BASE..PORT_LAST) return null

        val origin = pending.remove(datagram.destinationPort) ?: return null
        return IpUdp.build(virtualAddress, DNS_PORT, origin.address, origin.port, datagram.payload)
    }

    /** Drops forwards not answered within [LIFETIME_MS]. */
    private fun expire() {
        val cutoff = clock()
        pending.entries.removeIf { cutoff - it.value.at > LIFETIME_MS }
    }

    private class Origin(val address: ByteArray, val port: Int, val at: Long)

    companion object {
        const val DNS_PORT = 53

        /** Local port range forwarded queries are sent from. */
        const val PORT_BASE = 40_000
        const val PORT_LAST = 40_999

        const val LIFETIME_MS = 15_000L

        /** The virtual resolver address. */
        val VIRTUAL_ADDRESS = byteArrayOf(100, 127, 0, 53)
    }
}
