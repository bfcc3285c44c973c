package com.obvato.phone.core

import com.obvato.phone.forti.DnsProbe

/**
 * Observes DNS responses and collects the public addresses returned for names that fall
 * under the selected zones.
 *
 * Learning is bounded: at most `limit` addresses are collected. Beyond that nothing more
 * is added and the learner reports "full".
 */
@Suppress("MagicNumber")
class DirectZoneLearner(
    zones: List<String>,
    /** Networks that are already routed. Not learned again, do not consume budget. */
    private val fixed: List<IPv4Network>,
    private val limit: Int = LIMIT,
    /** Only responses from these DNS servers are accepted. Empty = no restriction. */
    servers: List<IPv4Address> = emptyList(),
    /** Networks that are never learned. */
    private val `protected`: List<IPv4Network> = emptyList(),
) {
    private val servers: Set<Long> = servers.map { it.value }.toSet()
    private val zones = zones.map { normalized(it) }.filter { it.isNotEmpty() }
    private val known = LinkedHashSet<Long>()
    private var overflowed = false

    val count: Int
        get() = synchronized(this) { known.size }

    val isFull: Boolean
        get() = synchronized(this) { overflowed }

    /** The learned addresses, sorted. */
    val addresses: List<IPv4Address>
        get() = synchronized(this) { known.sorted().map(::IPv4Address) }

    /** Does a name equal one of the selected zones or lie below one of them? */
    fun covers(name: String): Boolean {
        val host = normalized(name)
        // The dot keeps zone example.com from covering badexample.com while still covering
        // a.example.com.
        return zones.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Looks at an IPv4/UDP packet and, if it is a DNS response for a covered name,
     * learns the new public addresses it contains.
     */
    fun observe(packet: ByteArray): Discovery? {
        // 40 bytes is a minimal 20-byte IPv4 header plus 8 bytes of UDP and 12 of DNS header;
        // protocol 17 is UDP.
        if (packet.size < 40 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return null
        // IHL counts 32-bit words, so 5 gives a 20-byte header.
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || packet.size < ihl + 20) return null
        val fragment = ((packet[6].toInt() and 0xFF) shl 8) or (packet[7].toInt() and 0xFF)
        if (fragment and 0x1FFF != 0) return null // only the first fragment carries the UDP header
        val sourcePort = ((packet[ihl].toInt() and 0xFF) shl 8) or (packet[ihl + 1].toInt() and 0xFF)
        // Responses come from the server's port 53.
        if (sourcePort != 53) return null
        // Offset 12 is the IPv4 source address.
        if (servers.isNotEmpty() && readAddress(packet, 12) !in servers) return null
        // The DNS message starts after the 8-byte UDP header.
        val response = DnsProbe.parseResponse(packet.copyOfRange(ihl + 8, packet.size)) ?: return null
        val name = response.name ?: return null
        if (response.addresses.isEmpty() || !covers(name)) return null
        // Holding the lock across check and insert keeps concurrent calls from exceeding the limit
        // together.
        val discovered = synchronized(this) {
            val found = ArrayList<IPv4Address>()
            for (textual in response.addresses) {
                val address = IPv4Address.parse(textual) ?: continue
                // Filtered and already known addresses are skipped without counting against the
                // limit.
                if (!isPublic(address) || `protected`.any { it.contains(address) } ||
                    fixed.any { it.contains(address) } || address.value in known
                ) {
                    continue
                }
                // The budget is checked only for an address that would actually be added, so
                // responses with only filtered or known addresses never mark the learner full.
                if (known.size >= limit) {
                    overflowed = true
                    break
                }
                known += address.value
                found += address
            }
            found
        }
        // Null when the response taught nothing new.
        return if (discovered.isEmpty()) null else Discovery(normalized(name), discovered)
    }

    private fun readAddress(packet: ByteArray, offset: Int): Long =
        ((packet[offset].toLong() and 0xFF) shl 24) or
            ((packet[offset + 1].toLong() and 0xFF) shl 16) or
            ((packet[offset + 2].toLong() and 0xFF) shl 8) or
            (packet[offset + 3].toLong() and 0xFF)

    /** The addresses newly learned from one DNS response. */
    class Discovery(val name: String, val addresses: List<IPv4Address>)

    companion object {
        /** Default learning budget. */
        const val LIMIT = 1024

        const val LIMIT_WITHOUT_EXCLUDE = 128

        /** Non-public ranges that are never learned. */
        private val SPECIAL = listOf(
            "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
            "172.16.0.0/12", "192.0.0.0/24", "192.168.0.0/16", "198.18.0.0/15", "224.0.0.0/3",
        ).mapNotNull { IPv4Network.parse(it) }

        fun isPublic(address: IPv4Address): Boolean = SPECIAL.none { it.contains(address) }

        /** Lowercase, trimmed, without leading "*." or "." and without trailing dots. */
        fun normalized(name: String): String {
            var host = name.lowercase().trim()
            // Repeats so stacked prefixes like "*.*.example.com" reduce to "example.com".
            while (host.startsWith("*.") || host.startsWith(".")) {
                host = host.removePrefix("*.").removePrefix(".")
            }
            return host.trimEnd('.')
        }
    }
}
