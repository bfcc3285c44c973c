package com.obvato.phone.core

import com.obvato.phone.forti.DnsProbe
import com.obvato.phone.forti.IpUdp

/**
 * Decides, packet by packet, whether traffic on the combined tunnel leaves by
 * the exit or by one of the gateways. DNS queries for a gateway's domains are
 * sent to that gateway's resolver, and the addresses it answers are learned as
 * belonging to that gateway.
 */
class CombinedPacketRouter(
    private val setup: Setup,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    class GatewaySetup(val networks: List<IPv4Network>, val domains: List<String>)

    /**
     * @param systemAddress the address the system's own packets come from; it is
     *        swapped for a gateway's address on the way out and back on the way in.
     * @param gateways the gateways, by index.
     * @param exitDns the exit's resolvers, by address.
     * @param systemDnsFallback hand queries to the exit's resolvers to the
     *        phone's own DNS instead.
     * @param refusesEncryptedDns refuse DNS over TLS to the exit's resolvers even
     *        when no gateway has domains.
     */
    class Setup(
        val systemAddress: ByteArray,
        val gateways: List<GatewaySetup>,
        val exitDns: List<ByteArray>,
        val systemDnsFallback: Boolean = false,
        val refusesEncryptedDns: Boolean = false,
    )

    class Statistics(
        val toExit: Int,
        val toGateway: Int,
        val droppedWithoutGateway: Int,
        val dnsRedirected: Int,
        val learnedAddresses: Int,
    )

    /** A redirected query: the server it was addressed to, and when it was sent. */
    private class Pending(val server: ByteArray, val at: Long)

    /**
     * One gateway: its networks (address, mask, prefix length) and domains, its
     * tunnel address and resolvers once connected, and the addresses learned
     * through it.
     */
    private class Gateway(
        val networks: List<Triple<Long, Long, Int>>,
        val domains: List<String>,
    ) {
        var address: ByteArray? = null
        var dns: List<ByteArray> = emptyList()
        val learned: HashSet<Long> = HashSet()
    }

    sealed interface Outbound {
        class Gateway(val index: Int, val packet: ByteArray) : Outbound
        data object Exit : Outbound
        data object Drop : Outbound
        /** The packet answers itself: send it back into the tunnel. */
        class Reply(val packet: ByteArray) : Outbound
        /**
         * A query to be sent through the device's own resolver; [reply] wraps
         * the answer back into a packet for the tunnel.
         */
        class SystemDns(val query: ByteArray, val reply: (ByteArray) -> ByteArray) : Outbound
    }

    private var toExit: Int = 0
    private var toGateway: Int = 0
    private var droppedWithoutGateway: Int = 0
    private var dnsRedirected: Int = 0
    private var learnedAddresses: Int = 0

    /** Called, outside the lock, with addresses newly learned from a gateway's DNS answers. */
    @Volatile
    var onLearned: ((List<IPv4Address>) -> Unit)? = null

    private val lock = Any()
    private val gateways: List<Gateway> =
        setup.gateways.map {
            Gateway(
                networks = it.networks.map { n ->
                    Triple(n.address.value, IPv4Network.mask(n.prefixLength), n.prefixLength)
                },
                domains = it.domains.map { d -> normalized(d) }.filter { d -> d.isNotEmpty() },
            )
        }

    private val allDomains: List<String> = gateways.flatMap { it.domains }

    /** Client port of a redirected query -> server it was addressed to. Entries expire and the table is bounded. */
    private val pending = HashMap<Int, Pending>()

    /** One line per interesting event, at most 60 until taken. */
    private val notes = ArrayList<String>()

    /** Records a gateway's tunnel address and resolvers; only 4-byte addresses are kept. */
    fun gatewayConnected(index: Int, address: ByteArray, dns: List<ByteArray>) =
        synchronized(lock) {
            if (index in gateways.indices) {
                gateways[index].address = address.takeIf { it.size == 4 }
                gateways[index].dns = dns.filter { it.size == 4 }
            }
            pending.clear()
        }

    fun gatewayDisconnected(index: Int) =
        synchronized(lock) {
            if (index in gateways.indices) {
                gateways[index].address = null
            }
            // Redirected queries in flight are forgotten with the tunnel.
            pending.clear()
        }

    /** Adds addresses learned elsewhere to a gateway's set. */
    fun addLearned(addresses: List<IPv4Address>, gateway: Int) {
        synchronized(lock) {
            if (gateway in gateways.indices) {
                for (a in addresses) insertLearned(a.value, gateway)
            }
        }
    }

    /** Addresses learned through a single gateway, sorted. */
    fun learned(gateway: Int): List<IPv4Address> =
        synchronized(lock) {
            gateways.getOrNull(gateway)?.learned
                ?.sorted()
                ?.map(::IPv4Address) ?: emptyList()
        }

    /** Addresses learned through all gateways, sorted and without duplicates. */
    val learned: List<IPv4Address>
        get() = synchronized(lock) {
            gateways.flatMap { it.learned }.toSortedSet().map(::IPv4Address)
        }

    fun takeNotes(): List<String> =
        synchronized(lock) {
            val taken = notes.toList()
            notes.clear()
            taken
        }

    private fun note(line: String) {
        if (notes.size < 60) notes += line
    }

    val statistics: Statistics
        get() = synchronized(lock) {
            Statistics(
                toExit,
                toGateway,
                droppedWithoutGateway,
                dnsRedirected,
                learnedAddresses,
            )
        }

    fun outbound(packet: ByteArray): Outbound {
        val h = Header.parse(packet) ?: return Outbound.Exit
        if (h.version != 4) return Outbound.Exit
        return synchronized(lock) {
            if (h.protocol == 17 && h.fragmentOffset == 0) {
                redirectQuery(packet, h)?.let { return it }
                systemDnsQuery(packet, h)?.let { return it }
            }
            if (h.protocol == 6 && h.fragmentOffset == 0) {
                refuseEncryptedDns(packet, h)?.let { return it }
                val p = h.length
                // A SYN for DNS over TCP to an exit resolver stays on the exit; it is only noted.
                if (packet.size >= p + 14 &&
                    u16(packet, p + 2) == 53 &&
                    (packet[p + 13].toInt() and 0x02) != 0 &&
                    setup.exitDns.any { it.contentEquals(h.destinationBytes) }
                ) {
                    note(tr("DNS по TCP к %s: идёт выходу", dotted(h.destinationBytes)))
                }
            }
            val g = gatewayIndex(h.destination)
            if (g == null) {
                toExit++
                if (h.protocol == 17 && h.fragmentOffset == 0) {
                    queryName(packet, h)?.let {
                        note(tr("DNS-запрос %s к %s: остаётся выходу", it, dotted(h.destinationBytes)))
                    }
                }
                Outbound.Exit
            } else {
                val src = gateways[g].address
                if (src == null) {
                    droppedWithoutGateway++
                    Outbound.Drop
                } else {
                    toGateway++
                    // Only the system's own packets take the gateway's address.
                    Outbound.Gateway(
                        g,
                        rewrite(
                            packet,
                            source = if (h.sourceBytes.contentEquals(setup.systemAddress)) src else null,
                            destination = null,
                        ),
                    )
                }
            }
        }
    }

    /** The queried name, when the packet is a DNS query to one of the exit's resolvers. */
    private fun queryName(packet: ByteArray, h: Header): String? {
        if (setup.exitDns.none { it.contentEquals(h.destinationBytes) }) return null
        val o = h.length + 8
        if (packet.size < o + 12) return null
        if (u16(packet, h.length + 2) != 53) return null
        val payload = packet.copyOfRange(o, packet.size)
        if ((payload[2].toInt() and 0x80) != 0) return null
        return DnsProbe.readName(payload, 12)?.first
    }

    /**
     * Sends a query for a gateway's domain to that gateway's resolver,
     * remembering where it was addressed so the answer can come back from there.
     */
    private fun redirectQuery(packet: ByteArray, h: Header): Outbound? {
        if (allDomains.isEmpty()) return null
        val name = queryName(packet, h) ?: return null
        val g = gatewayIndex(name) ?: return null
        val peer = gateways[g].address
        val resolver = gateways[g].dns.firstOrNull()
        if (peer == null || resolver == null) {
            droppedWithoutGateway++
            // The gateway is not connected yet: fail the query at once.
            return serverFailure(packet, h, name)?.let { Outbound.Reply(it) } ?: Outbound.Drop
        }
        val port = u16(packet, h.length)
        val now = clock()
        // Stale entries go now; a full table is dropped whole.
        pending.entries.removeIf { now - it.value.at >= PENDING_LIFETIME_MS }
        if (pending.size >= PENDING_LIMIT) pending.clear()
        pending[port] = Pending(h.destinationBytes, now)
        dnsRedirected++
        toGateway++
        note(
            tr(
                "DNS-запрос %s к %s: в шлюз %s",
                name,
                dotted(h.destinationBytes),
                dotted(resolver),
            )
        )
        return Outbound.Gateway(g, rewrite(packet, source = peer, destination = resolver))
    }

    /** A SERVFAIL answer to a query whose gateway is not connected. */
    private fun serverFailure(packet: ByteArray, h: Header, name: String): ByteArray? {
        val payload = packet.copyOfRange(h.length + 8, packet.size)
        val p = DnsProbe.readName(payload, 12) ?: return null
        val questionEnd = p.second + 4
        if (questionEnd > payload.size) return null
        val reply =
            byteArrayOf(
                payload[0], payload[1],
                0x81.toByte(), 0x82.toByte(), // response, recursion desired and available, SERVFAIL
                0, 1, 0, 0, 0, 0, 0, 0,
            ) + payload.copyOfRange(12, questionEnd)
        note(
            tr(
                "DNS-запрос %s: шлюз ещё не подключён, ответ «сбой сервера»",
                name,
            )
        )
        return IpUdp.build(
            h.destinationBytes,
            53,
            h.sourceBytes,
            u16(packet, h.length),
            reply,
        )
    }

    /** Answers a DNS-over-TLS connection to one of the exit's resolvers with a TCP reset. */
    private fun refuseEncryptedDns(packet: ByteArray, h: Header): Outbound? {
        if (allDomains.isEmpty() && !setup.refusesEncryptedDns) return null
        if (setup.exitDns.none { it.contentEquals(h.destinationBytes) }) return null
        val length = h.length
        if (packet.size < length + 20) return null
        if (u16(packet, length + 2) != 853) return null
        val flags = packet[length + 13].toInt()
        // Never answer a reset.
        if ((flags and 0x04) != 0) return null
        val seq = u32(packet, length + 4)
        val ack = u32(packet, length + 8)
        val dataOffset = ((packet[length + 12].toInt() and 0xF0) shr 4) * 4
        // SYN and FIN each take a sequence number.
        val consumed = maxOf(0, packet.size - length - dataOffset) +
            (if ((flags and 0x02) != 0) 1 else 0) +
            (if ((flags and 0x01) != 0) 1 else 0)
        val reset = ByteArray(40)
        reset[0] = 0x45
        reset[2] = 0
        reset[3] = 40
        reset[6] = 0x40
        reset[8] = 64
        reset[9] = 6
        h.destinationBytes.copyInto(reset, 12)
        h.sourceBytes.copyInto(reset, 16)
        reset[20] = packet[length + 2]
        reset[21] = packet[length + 3]
        reset[22] = packet[length]
        reset[23] = packet[length + 1]
        val acked = (flags and 0x10) != 0
        putU32(reset, 24, if (acked) ack else 0L)
        putU32(reset, 28, if (acked) 0L else ((seq + consumed) and 0xFFFFFFFFL))
        reset[32] = 0x50
        reset[33] = (if (acked) 4 else 20).toByte() // RST, or RST|ACK
        // Pseudo-header: addresses, zero, protocol, TCP length; then the TCP header.
        val pseudo = reset.copyOfRange(12, 20) + byteArrayOf(0, 6, 0, 20) + reset.copyOfRange(20, 40)
        val tcpChecksum = IpUdp.checksum(pseudo)
        reset[36] = (tcpChecksum shr 8).toByte()
        reset[37] = tcpChecksum.toByte()
        val ipChecksum = IpUdp.checksum(reset, 0, 20)
        reset[10] = (ipChecksum shr 8).toByte()
        reset[11] = ipChecksum.toByte()
        note(tr("DNS поверх TLS (порт 853) к %s: отказ, остаёмся на обычном DNS", dotted(h.destinationBytes)))
        return Outbound.Reply(reset)
    }

    /** Hands a query to one of the exit's resolvers to the device's own DNS instead. */
    private fun systemDnsQuery(packet: ByteArray, h: Header): Outbound? {
        if (!setup.systemDnsFallback) return null
        queryName(packet, h) ?: return null
        val o = h.length + 8
        val payload = packet.copyOfRange(o, packet.size)
        val source = h.sourceBytes
        val port = u16(packet, h.length)
        val peer = h.destinationBytes
        val qname = DnsProbe.readName(payload, 12)?.first ?: "?"
        note(tr("DNS-запрос %s: обычному DNS телефона", qname))
        return Outbound.SystemDns(payload) { answer ->
            IpUdp.build(peer, 53, source, port, answer)
        }
    }

    /** The gateway with the longest matching prefix; learned and resolver addresses count as /32. */
    private fun gatewayIndex(value: Long): Int? {
        var best: Pair<Int, Int>? = null
        gateways.forEachIndexed { i, gateway ->
            var prefix = -1
            for ((network, mask, length) in gateway.networks) {
                if ((value and mask) == network) prefix = maxOf(prefix, length)
            }
            if (value in gateway.learned || gateway.dns.any { valueOf(it) == value }) prefix = 32
            if (prefix >= 0 && prefix > (best?.second ?: -1)) best = i to prefix
        }
        return best?.first
    }

    /** The gateway with the longest domain that is [forName] or a parent of it. */
    private fun gatewayIndex(forName: String): Int? {
        val name = normalized(forName)
        var best: Pair<Int, Int>? = null
        gateways.forEachIndexed { i, gateway ->
            for (d in gateway.domains) {
                if ((name == d || name.endsWith(".$d")) && d.length > (best?.second ?: -1)) {
                    best = i to d.length
                }
            }
        }
        return best?.first
    }

    fun coversName(name: String): Boolean = synchronized(lock) { gatewayIndex(name) } != null

    /**
     * Undoes the rewriting for a packet from gateway [from], and learns the
     * addresses in its resolver's answers for its own domains.
     */
    fun inbound(packet: ByteArray, from: Int): ByteArray {
        val h = Header.parse(packet) ?: return packet
        if (h.version != 4) return packet

        var destination: ByteArray? = null
        val learned = ArrayList<IPv4Address>()
        val systemAddress = synchronized(lock) {
            if (from !in gateways.indices) return@synchronized null
            val state = gateways[from]
            val gatewayAddress = state.address
            val s = if (gatewayAddress != null && gatewayAddress.contentEquals(h.destinationBytes)) setup.systemAddress else null

            if (h.protocol == 17 &&
                h.fragmentOffset == 0 &&
                packet.size >= h.length + 20
            ) {
                val fromResolver = state.dns
                    .any { it.contentEquals(h.sourceBytes) }
                if (fromResolver) {
                    val sp = u16(packet, h.length)
                    val dp = u16(packet, h.length + 2)
                    if (sp == 53) {
                        destination = pending.remove(dp)?.server
                        val payload = packet.copyOfRange(h.length + 8, packet.size)
                        val response = DnsProbe.parseResponse(payload)
                        val name = response?.name
                        if (response != null) {
                            note(
                                tr(
                                    "",
                                    from + 1,
                                    name ?: "?",
                                    packet[h.length + 11].toInt() and 0x0F,
                                    response.addresses.size,
                                )
                            )
                        }
                        // Only answers for the gateway's own domains are learned toward it.
                        if (response != null &&
                            response.addresses.isNotEmpty() &&
                            name != null &&
                            matches(name, from)
                        ) {
                            for (text in response.addresses) {
                                val address = IPv4Address.parse(text) ?: continue
                                if (address.value !in state.learned) {
                                    insertLearned(address.value, from)
                                    learned.add(IPv4Address(address.value))
                                }
                            }
                        }
                    }
                }
            }
            s
        }

        learned
            .takeIf { it.isNotEmpty() }
            ?.let { onLearned }
            ?.invoke(learned)
        if (destination == null && systemAddress == null) return packet
        return rewrite(packet, source = destination, destination = systemAddress)
    }

    /** Bounded: a full set is cleared before adding. */
    private fun insertLearned(address: Long, gateway: Int) {
        val learned = gateways[gateway].learned
        if (learned.size >= LEARNED_LIMIT) learned.clear()
        if (learned.add(address)) learnedAddresses++
    }

    /** True when [name] is one of the gateway's domains or below one. */
    private fun matches(name: String, gateway: Int): Boolean {
        val n = normalized(name)
        return gateways[gateway].domains.any { d -> n == d || n.endsWith(".$d") }
    }

    private class Header(
        val version: Int,
        val length: Int,
        val protocol: Int,
        val fragmentOffset: Int,
        val sourceBytes: ByteArray,
        val destinationBytes: ByteArray,
    ) {
        val destination: Long
            get() = valueOf(destinationBytes)

        companion object {
            fun parse(packet: ByteArray): Header? {
                if (packet.size < 20) return null
                val version = (packet[0].toInt() and 0xFF) shr 4
                if (version != 4) return Header(version, 0, 0, 0, ByteArray(0), ByteArray(0))
                val headerLength = (packet[0].toInt() and 0x0F) * 4
                if (headerLength < 20 || packet.size < headerLength) return null
                return Header(
                    version,
                    headerLength,
                    packet[9].toInt() and 0xFF,
                    u16(packet, 6) and 0x1FFF,
                    packet.copyOfRange(12, 16),
                    packet.copyOfRange(16, 20),
                )
            }
        }
    }

    companion object {
        /** A redirected query's entry expires after this long. */
        private const val PENDING_LIFETIME_MS = 10_000L
        private const val PENDING_LIMIT = 512

        /** Learned addresses kept per gateway. */
        private const val LEARNED_LIMIT = 4_096

        /** The first pair 198.18.x.1 and 198.18.x.2, x below 16, that none of [avoiding] contains. */
        fun virtualAddresses(avoiding: List<IPv4Network>): Pair<ByteArray, ByteArray>? {
            for (c in 0 until 16) {
                val shift = c.toLong() shl 8
                val first = IPv4Address(0xC6120001L or shift)
                val second = IPv4Address(0xC6120002L or shift)
                if (avoiding.any { it.contains(first) || it.contains(second) }) continue
                return octets(first) to octets(second)
            }
            return null
        }

        fun octets(address: IPv4Address): ByteArray {
            val a = address.value
            return byteArrayOf((a shr 24).toByte(), (a shr 16).toByte(), (a shr 8).toByte(), a.toByte())
        }

        /** Lower case, trimmed, without leading "*." or ".". */
        fun normalized(name: String): String =
            name.lowercase().trim().let {
                var s = it
                while (
                    s.startsWith("*.") ||
                    s.startsWith(".")
                ) s = s.removePrefix("*.").removePrefix(".")
                s.trimEnd(*charArrayOf())
            }

        private fun dotted(bytes: ByteArray): String =
            bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }

        private fun valueOf(octets: ByteArray): Long {
            var value = 0L
            if (octets.size == 4) {
                for (b in octets) value = (value shl 8) or (b.toLong() and 0xFF)
            }
            return value
        }

        private fun u16(data: ByteArray, at: Int): Int =
            ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)

        private fun u32(data: ByteArray, at: Int): Long {
            var value = 0L
            for (i in 0 until 4) value = (value shl 8) or (data[at + i].toLong() and 0xFF)
            return value
        }

        private fun putU32(data: ByteArray, at: Int, value: Long) {
            for (i in 0 until 4) data[at + i] = (value shr (24 - i * 8)).toByte()
        }

        /**
         * Replaces the source and/or the destination, fixing both checksums. A
         * UDP datagram that had no checksum keeps none.
         */
        fun rewrite(
            packet: ByteArray,
            source: ByteArray?,
            destination: ByteArray?,
        ): ByteArray {
            if (source == null && destination == null) return packet
            val h = Header.parse(packet) ?: return packet
            if (h.version != 4) return packet
            val out = packet.copyOf()

            val address = ArrayList<Int>()
            val replacement = ArrayList<Int>()
            fun replace(offset: Int, newBytes: ByteArray) {
                if (newBytes.size != 4) return
                for (i in 0 until 4 step 2) {
                    address += u16(out, offset + i)
                    replacement += ((newBytes[i].toInt() and 0xFF) shl 8) or (newBytes[i + 1].toInt() and 0xFF)
                }
                newBytes.copyInto(out, offset)
            }
            if (source != null) replace(12, source)
            if (destination != null) replace(16, destination)

            out[10] = 0
            out[11] = 0
            val ipChecksum = IpUdp.checksum(out, 0, h.length)
            out[10] = (ipChecksum shr 8).toByte()
            out[11] = ipChecksum.toByte()

            // Anything but the first fragment has no transport header here.
            if (h.fragmentOffset != 0) return out
            val offset =
                when (h.protocol) {
                    6 -> h.length + 16
                    17 -> h.length + 6
                    else -> return out
                }
            if (out.size < offset + 2) return out
            val original = u16(out, offset)
            if (h.protocol == 17 && original == 0) return out
            var sum = adjust(original, address, replacement)
            if (h.protocol == 17 && sum == 0) sum = 0xFFFF
            out[offset] = (sum shr 8).toByte()
            out[offset + 1] = sum.toByte()
            return out
        }

        /** RFC 1624 eqn 3, over the replaced address words. */
        fun adjust(
            checksum: Int,
            old: List<Int>,
            new: List<Int>,
        ): Int {
            var sum = (checksum.inv() and 0xFFFF).toLong()
            for (i in old.indices) {
                sum += (old[i].inv() and 0xFFFF)
                sum += new[i]
            }
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            return sum.toInt().inv() and 0xFFFF
        }
    }
}
