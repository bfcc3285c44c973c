package com.obvato.phone.forti

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Builds and reads the one DNS shape this client needs: an `A` query over UDP,
 * and its reply.
 *
 * A name compression pointer is a legal way to *reference* the query's own name in
 * an answer. None of this should ever throw on hostile input; a malformed reply
 * decodes to `null`.
 */
object DnsProbe {
    /** Fixed tunnel-side source port for probes. */
    const val SOURCE_PORT = 53594

    private const val DNS_PORT = 53

    /**
     * A single-question DNS query. `null` when the name is unrepresentable:
     * empty, any label past 63 bytes, or the encoded question past 255 bytes.
     */
    fun question(name: String, id: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        for (label in name.split('.')) {
            val raw = label.toByteArray()
            if (raw.isEmpty() || raw.size > 63) return null
            out.write(raw.size)
            out.write(raw)
        }
        // Root label, then QTYPE A and QCLASS IN.
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        if (out.size() > 255) return null

        return byteArrayOf(
            (id shr 8).toByte(), id.toByte(),
            1, 0,
            0, 1,
            0, 0, 0, 0, 0, 0,
        ) + out.toByteArray()
    }

    /** Builds a full IPv4 UDP DNS query datagram. `null` if anything is unrepresentable. */
    fun query(source: ByteArray, destination: ByteArray, name: String, id: Int): ByteArray? {
        if (source.size != 4 || destination.size != 4) return null
        val payload = question(name, id) ?: return null
        return IpUdp.build(source, SOURCE_PORT, destination, DNS_PORT, payload)
    }

    /** A matching DNS reply recovered from a packet. */
    class Answer(val id: Int, val addresses: List<String>)

    /**
     * Tests whether [packet] is a UDP DNS reply to our probe. `null` for
     * anything else.
     */
    fun answer(packet: ByteArray): Answer? {
        val datagram = IpUdp.parse(packet) ?: return null
        if (datagram.sourcePort != DNS_PORT || datagram.destinationPort != SOURCE_PORT) return null
        val response = parseResponse(datagram.payload) ?: return null
        return Answer(response.id, response.addresses)
    }

    /** A DNS response decoded as far as its IPv4 `A` addresses. */
    class Response(val id: Int, val name: String?, val addresses: List<String>)

    /**
     * Short input, a non-response or a malformed question section decode to
     * `null`; a truncated answer section keeps the addresses read so far.
     */
    fun parseResponse(dns: ByteArray): Response? {
        if (dns.size < 12 || (dns[2].toInt() and 0x80) == 0) return null
        val id = readUnsignedShort(dns, 0)
        val rcode = dns[3].toInt() and 0x0F
        val questions = readUnsignedShort(dns, 4)
        val answers = readUnsignedShort(dns, 6)

        val hostName = when {
            questions <= 0 -> null
            else -> readName(dns, 12)?.first
        }
        if (rcode != 0) return Response(id = id, name = hostName, addresses = emptyList())

        var offset = 12
        repeat(questions) {
            offset = (skipName(dns, offset) ?: return null) + 4
        }
        val hosts = ArrayList<String>()
        repeat(answers) {
            val start = skipName(dns, offset) ?: return Response(id = id, name = hostName, addresses = hosts)
            if (start + 10 > dns.size) return Response(id = id, name = hostName, addresses = hosts)
            val answerType = readUnsignedShort(dns, start)
            val length = readUnsignedShort(dns, start + 8)
            val data = start + 10
            if (data + length > dns.size) return Response(id = id, name = hostName, addresses = hosts)
            if (answerType == 1 && length == 4) {
                hosts += (0 until 4).joinToString(".") { (dns[data + it].toInt() and 0xFF).toString() }
            }
            offset = data + length
        }
        return Response(id = id, name = hostName, addresses = hosts)
    }

    /** The query name in the question section; `null` on a reply or anything malformed. */
    fun queryName(dns: ByteArray): String? {
        if (dns.size < 12 || (dns[2].toInt() and 0x80) != 0) return null
        if (readUnsignedShort(dns, 4) < 1) return null
        return readName(dns, 12)?.first?.lowercase()
    }

    /**
     * Name plus the offset just past it. A compression pointer is not followed;
     * the name then decodes to `null`, which is what stops a hostile message
     * from looping us.
     */
    fun readName(data: ByteArray, start: Int): Pair<String, Int>? {
        val labels = ArrayList<String>()
        var offset = start
        while (offset < data.size) {
            val length = data[offset].toInt() and 0xFF
            if (length == 0) return labels.joinToString(".") to offset + 1
            if ((length and 0xC0) != 0) return null
            if (offset + 1 + length > data.size) return null
            labels.add(String(data, offset + 1, length))
            offset += 1 + length
        }
        return null
    }

    /**
     * Past a name in the answer section, which may carry a pointer instead of
     * labels. Does not follow it.
     */
    private fun skipName(data: ByteArray, start: Int): Int? {
        var offset = start
        while (offset < data.size) {
            val length = data[offset].toInt() and 0xFF
            when {
                length == 0 -> return offset + 1
                (length and 0xC0) == 0xC0 -> return (offset + 2).takeIf { it <= data.size }
                else -> offset += 1 + length
            }
        }
        return null
    }

    private fun readUnsignedShort(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)
}
