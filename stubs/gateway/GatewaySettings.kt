// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// what it is given at start.
package stubs.gateway

/** One account the stand-in accepts; [realm] empty means the default realm. */
class GatewayUser(val name: String, val password: String, val realm: String = "")

class GatewaySettings(
    val users: List<GatewayUser>,
    /** The address pool, e.g. "10.211.0.10-10.211.0.19"; each login takes the lowest free address. */
    val pool: String = "10.211.0.10-10.211.0.19",
    /** The gateway's own address on the PPP link (IPCP); it answers ICMP echo there. */
    val peerAddress: String = "10.211.0.1",
    /** DNS servers the gateway hands out (XML and IPCP) and answers on, UDP port 53. */
    val dnsServers: List<String> = listOf("10.211.0.53"),
    val dnsSuffix: String = "",
    /** A records its DNS answers, name → IPv4 address. */
    val names: Map<String, String> = emptyMap(),
    /** Split-tunnel routes for the XML, CIDR. */
    val splitRoutes: List<String> = emptyList(),
    /** 0 takes any free port. */
    val port: Int = 0,
    /** The MRU the gateway asks for in its LCP Configure-Request. */
    val mru: Int = 1400,
    /** Seconds between Configure-Request retransmissions (at most 10 are sent). */
    val restartSeconds: Double = 1.0,
) {
    val poolAddresses: List<Int> = pool.split('-').map { Ip.parse(it.trim()) }.let { ends ->
        val first = ends.first()
        val last = ends.last()
        require(Integer.compareUnsigned(first, last) <= 0) { "pool: first address is above the last" }
        (0..(last - first)).map { first + it }
    }
    val peer: Int = Ip.parse(peerAddress)
    val dns: List<Int> = dnsServers.map(Ip::parse)
}

/** IPv4 addresses as Int, big-endian. */
object Ip {
    fun parse(text: String): Int {
        val parts = text.split('.').map { it.toInt() }
        require(parts.size == 4 && parts.all { it in 0..255 }) { "not an IPv4 address: $text" }
        return parts.fold(0) { acc, part -> (acc shl 8) or part }
    }

    fun text(address: Int): String = (0..3).joinToString(".") { ((address ushr (24 - 8 * it)) and 0xFF).toString() }

    fun bytes(address: Int): ByteArray = ByteArray(4) { (address ushr (24 - 8 * it)).toByte() }

    fun of(bytes: ByteArray, at: Int = 0): Int =
        (0..3).fold(0) { acc, i -> (acc shl 8) or (bytes[at + i].toInt() and 0xFF) }

    /** "10.0.0.0/8" → ("10.0.0.0", "255.0.0.0"). */
    fun cidr(text: String): Pair<String, String> {
        val prefix = text.substringAfter('/', "32").toInt()
        val mask = if (prefix == 0) 0 else -1 shl (32 - prefix)
        return text(parse(text.substringBefore('/')) and mask) to text(mask)
    }
}
