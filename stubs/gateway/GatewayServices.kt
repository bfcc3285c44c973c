// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// what answers inside the tunnel — ICMP echo to the gateway's own addresses and DNS A queries to its DNS servers.
package stubs.gateway

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

object GatewayServices {
    private val ipIdentifier = AtomicInteger()

    /** The reply to [packet] if one of the gateway's services takes it, else null. */
    fun answer(packet: ByteArray, settings: GatewaySettings, log: (String) -> Unit): ByteArray? {
        if (packet.size < 20 || (packet[0].toInt() and 0xF0) != 0x40) return null
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        val total = u16(packet, 2)
        if (headerLength < 20 || total < headerLength || total > packet.size) return null
        if (checksum(packet, 0, headerLength) != 0) return null.also { log("dropped: bad IPv4 header checksum (${describe(packet)})") }
        // Fragments are not reassembled here.
        if (u16(packet, 6) and 0x3FFF != 0) return null
        val source = Ip.of(packet, 12)
        val destination = Ip.of(packet, 16)
        val payload = packet.copyOfRange(headerLength, total)
        return when (packet[9].toInt()) {
            1 -> if (destination == settings.peer || destination in settings.dns) echoReply(source, destination, payload, log) else null
            17 -> if (destination in settings.dns) dnsReply(source, destination, payload, settings, log) else null
            else -> null
        }
    }

    private fun echoReply(source: Int, destination: Int, icmp: ByteArray, log: (String) -> Unit): ByteArray? {
        if (icmp.size < 8 || icmp[0].toInt() != 8) return null
        if (checksum(icmp, 0, icmp.size) != 0) return null.also { log("dropped: bad ICMP checksum from ${Ip.text(source)}") }
        val reply = icmp.copyOf()
        reply[0] = 0
        reply[2] = 0
        reply[3] = 0
        val sum = checksum(reply, 0, reply.size)
        reply[2] = (sum shr 8).toByte()
        reply[3] = sum.toByte()
        log("ICMP echo ${Ip.text(source)} → ${Ip.text(destination)} id 0x%04x seq %d answered".format(u16(icmp, 4), u16(icmp, 6)))
        return ipv4(destination, source, 1, reply)
    }

    private fun dnsReply(source: Int, destination: Int, udp: ByteArray, settings: GatewaySettings, log: (String) -> Unit): ByteArray? {
        if (udp.size < 8 || u16(udp, 2) != 53) return null
        val length = u16(udp, 4)
        if (length < 8 || length > udp.size) return null
        // A zero UDP checksum means none was computed (allowed over IPv4); any other must verify.
        if (u16(udp, 6) != 0 && udpChecksum(source, destination, udp.copyOf(length)) != 0) {
            return null.also { log("dropped: bad UDP checksum from ${Ip.text(source)}") }
        }
        val sourcePort = u16(udp, 0)
        val query = udp.copyOfRange(8, length)
        if (query.size < 12 || query[2].toInt() and 0x80 != 0) return null
        val flags = u16(query, 2)
        // One question, labels only (a query has nothing to point back to).
        var at = 12
        val labels = mutableListOf<String>()
        while (at < query.size && query[at].toInt() != 0) {
            val size = query[at].toInt() and 0xFF
            if (size > 63 || at + 1 + size > query.size) return null
            labels += String(query, at + 1, size, Charsets.US_ASCII)
            at += 1 + size
        }
        if (at + 5 > query.size || u16(query, 4) != 1) {
            return ipv4(destination, source, 17, udp(53, sourcePort, destination, source, header(query, flags, 1, 0) ))
        }
        val question = query.copyOfRange(12, at + 5)
        val name = labels.joinToString(".").lowercase()
        val type = u16(query, at + 1)
        val address = settings.names.entries.firstOrNull { it.key.lowercase().trimEnd('.') == name }?.value?.let(Ip::parse)
        val answers = ByteArrayOutputStream()
        var count = 0
        if (address != null && (type == 1 || type == 255)) {
            // The owner name points back at the question (offset 12), TTL 300 s.
            answers.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0x01, 0x2C, 0, 4) + Ip.bytes(address))
            count = 1
        }
        val rcode = if (address == null) 3 else 0
        log("DNS ${Ip.text(source)} asks ${Ip.text(destination)} for $name type $type: " +
            (address?.let { if (count == 1) Ip.text(it) else "no record of that type" } ?: "NXDOMAIN"))
        val dns = header(query, flags, rcode, count) + question + answers.toByteArray()
        return ipv4(destination, source, 17, udp(53, sourcePort, destination, source, dns))
    }

    /** A response header for [query]: same id, opcode and RD; QR, AA and RA set. */
    private fun header(query: ByteArray, flags: Int, rcode: Int, answers: Int): ByteArray {
        val replyFlags = 0x8000 or (flags and 0x7900) or 0x0400 or 0x0080 or rcode
        val questions = if (rcode == 1) 0 else 1
        return byteArrayOf(query[0], query[1]) + u16(replyFlags) + u16(questions) + u16(answers) + ByteArray(4)
    }

    private fun udp(sourcePort: Int, destinationPort: Int, source: Int, destination: Int, payload: ByteArray): ByteArray {
        val datagram = u16(sourcePort) + u16(destinationPort) + u16(payload.size + 8) + ByteArray(2) + payload
        val sum = udpChecksum(source, destination, datagram).let { if (it == 0) 0xFFFF else it }
        datagram[6] = (sum shr 8).toByte()
        datagram[7] = sum.toByte()
        return datagram
    }

    private fun udpChecksum(source: Int, destination: Int, datagram: ByteArray): Int {
        val pseudo = Ip.bytes(source) + Ip.bytes(destination) + byteArrayOf(0, 17) + u16(datagram.size)
        val all = pseudo + datagram
        return checksum(all, 0, all.size)
    }

    /** An IPv4 packet without options, TTL 64, header checksum filled in. */
    fun ipv4(source: Int, destination: Int, protocol: Int, payload: ByteArray): ByteArray {
        val header = byteArrayOf(0x45, 0) + u16(20 + payload.size) + u16(ipIdentifier.incrementAndGet() and 0xFFFF) +
            byteArrayOf(0, 0, 64, protocol.toByte(), 0, 0) + Ip.bytes(source) + Ip.bytes(destination)
        val sum = checksum(header, 0, 20)
        header[10] = (sum shr 8).toByte()
        header[11] = sum.toByte()
        return header + payload
    }

    /** The Internet checksum (RFC 1071) of bytes [from, to); 0 over data that carries a right checksum. */
    fun checksum(data: ByteArray, from: Int, to: Int): Int {
        var sum = 0L
        var i = from
        while (i + 1 < to) {
            sum += u16(data, i)
            i += 2
        }
        if (i < to) sum += (data[i].toInt() and 0xFF) shl 8
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /** "ICMP 10.0.0.2 → 10.0.0.1, 35 bytes" for the log. */
    fun describe(packet: ByteArray): String {
        if (packet.size < 20 || (packet[0].toInt() and 0xF0) != 0x40) return "not IPv4, ${packet.size} bytes"
        val protocol = when (val p = packet[9].toInt() and 0xFF) { 1 -> "ICMP"; 6 -> "TCP"; 17 -> "UDP"; else -> "protocol $p" }
        return "$protocol ${Ip.text(Ip.of(packet, 12))} → ${Ip.text(Ip.of(packet, 16))}, ${packet.size} bytes"
    }

    private fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    private fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
}
