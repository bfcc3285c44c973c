// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// TLS on 127.0.0.1, the web login, the tunnel configuration XML and the hand-over to the PPP tunnel.
package stubs.gateway

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

class FortiGatewayStandIn(
    val settings: GatewaySettings,
    private val logger: (String) -> Unit = {},
) : AutoCloseable {
    /** A login that holds an address from the pool until its tunnel ends. */
    class LoginSession(val user: GatewayUser, val cookie: String, val address: Int)

    private val certificate = SelfSignedCertificate.create("127.0.0.1")
    /** SHA-256 of the gateway's certificate, lowercase hex. */
    val fingerprint: String get() = certificate.sha256Hex

    private val server = (certificate.sslContext.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
        enabledProtocols = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), settings.port))
    }
    val port: Int get() = server.localPort

    internal val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "gateway-timers").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, LoginSession>()
    /** Tunnels whose connection is still open. */
    val tunnels: MutableList<PppTunnel> = CopyOnWriteArrayList()
    /** Everything the gateway did, in order. */
    val log: MutableList<String> = CopyOnWriteArrayList()
    val logins = AtomicInteger()
    val refusedLogins = AtomicInteger()
    /** Tunnels that reached IPCP open since start. */
    val tunnelsOpened = AtomicInteger()

    fun start(): FortiGatewayStandIn {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() as SSLSocket } catch (_: IOException) { break }
                Thread({ serve(socket) }, "gateway-connection").apply { isDaemon = true }.start()
            }
        }, "gateway-accept").apply { isDaemon = true }.start()
        record("listening on 127.0.0.1:$port, certificate SHA-256 $fingerprint")
        return this
    }

    override fun close() {
        runCatching { server.close() }
        tunnels.forEach { it.close() }
        timers.shutdownNow()
    }

    /** The open tunnels that negotiated IPCP. */
    fun openTunnels(): List<PppTunnel> = tunnels.filter { it.isUp }

    internal fun record(line: String) {
        log += line
        logger(line)
    }

    internal fun tunnelEnded(tunnel: PppTunnel) {
        tunnels.remove(tunnel)
        // The login ends with its tunnel, so the address goes back to the pool.
        sessions.remove(tunnel.session.cookie)
    }

    private fun serve(socket: SSLSocket) {
        try {
            socket.soTimeout = 60_000
            socket.startHandshake()
            val input = BufferedInputStream(socket.inputStream)
            val output = socket.outputStream
            while (true) {
                val request = HttpRequest.read(input) ?: break
                val session = request.cookie("SVPNCOOKIE")?.let { sessions[it] }
                if (request.method == "GET" && request.path == "/remote/sslvpn-tunnel" && session != null) {
                    // No HTTP answer: from here on the connection carries Fortinet frames.
                    record("tunnel requested by ${session.user.name}")
                    socket.soTimeout = 0
                    val tunnel = PppTunnel(this, session, socket, output)
                    tunnels += tunnel
                    tunnel.run(input)
                    return
                }
                output.write(answer(request, session))
                output.flush()
            }
        } catch (e: IOException) {
            record("connection dropped: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun answer(request: HttpRequest, session: LoginSession?): ByteArray {
        record("${request.method} ${request.path}" + (session?.let { " (${it.user.name})" } ?: ""))
        return when {
            request.path == "/remote/logincheck" ->
                if (request.method == "POST") login(request.form()) else HttpRequest.response(405, "Method Not Allowed")
            request.method != "GET" -> HttpRequest.response(405, "Method Not Allowed")
            // Only these four portal paths exist, and every other path gets 404, though a real
            // gateway's portal serves many more pages.
            request.path !in PORTAL_PATHS -> HttpRequest.response(404, "Not Found")
            // Without a live login every portal page sends the browser back to the login form.
            session == null -> HttpRequest.response(302, "Found", headers = listOf("Location: /remote/login?lang=en"))
            request.path == "/remote/fortisslvpn_xml" ->
                HttpRequest.response(200, "OK", configurationXml(session), listOf("Content-Type: text/xml"))
            else -> HttpRequest.response(200, "OK",
                "<html><body>SSL-VPN portal (stand-in) for ${session.user.name}</body></html>",
                listOf("Content-Type: text/html"))
        }
    }

    private fun login(form: Map<String, String>) : ByteArray {
        val username = form["username"].orEmpty()
        val user = settings.users.firstOrNull {
            it.name == username && it.password == form["credential"] && it.realm == form["realm"].orEmpty()
        }
        if (user == null) {
            refusedLogins.incrementAndGet()
            record("login refused for '$username' (realm '${form["realm"].orEmpty()}')")
            // As a FortiGate does: 200, ret=0, and the cookie cleared.
            return HttpRequest.response(200, "OK", "ret=0,redir=/remote/login?&err=sslvpn_login_permission_denied&lang=en\n", listOf(
                "Content-Type: text/plain",
                "Set-Cookie: SVPNCOOKIE=; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT; secure; httponly",
            ))
        }
        val session = synchronized(sessions) {
            val used = sessions.values.map { it.address }.toSet()
            val address = settings.poolAddresses.firstOrNull { it !in used }
                ?: return HttpRequest.response(503, "Service Unavailable", "address pool exhausted\n").also {
                    record("login of ${user.name}: address pool exhausted")
                }
            val cookie = Base64.getEncoder().encodeToString(ByteArray(24).also(random::nextBytes))
            LoginSession(user, cookie, address).also { sessions[cookie] = it }
        }
        logins.incrementAndGet()
        record("login of ${user.name}: address ${Ip.text(session.address)}")
        return HttpRequest.response(200, "OK", "ret=1,redir=/remote/fortisslvpn_xml\n", listOf(
            "Content-Type: text/plain",
            "Set-Cookie: SVPNCOOKIE=${session.cookie}; path=/; secure; httponly",
        ))
    }

    private fun configurationXml(session: LoginSession): String = buildString {
        append("<?xml version='1.0' encoding='utf-8'?>\n")
        append("<sslvpn-tunnel ver='2' dtls='0' patch='1'>\n")
        append("<tunnel-method value='ppp'/>\n")
        // The platform name and the version numbers reported here are fixed values and belong to
        // no real gateway build.
        append("<fos platform='stand-in' major='7' minor='2' patch='0' build='0' branch='0'/>\n")
        // These timeouts, like the idle and auth timeouts written below, are only advertised:
        // nothing here expires a login or an idle tunnel, as a real gateway would, so a login
        // lasts until its tunnel ends and a login that never opens a tunnel keeps its pool address
        // for good.
        append("<auth-ses check-src-ip='1' tun-connect-without-reauth='0' tun-user-ses-timeout='30'/>\n")
        append("<ipv4>\n")
        for (dns in settings.dnsServers) {
            append("<dns ip='$dns'").append(if (settings.dnsSuffix.isEmpty()) "" else " domain='${settings.dnsSuffix}'").append("/>\n")
        }
        append("<assigned-addr ipv4='${Ip.text(session.address)}'/>\n")
        append("<split-tunnel-info>\n")
        for (route in settings.splitRoutes) {
            val (network, mask) = Ip.cidr(route)
            append("<addr ip='$network' mask='$mask'/>\n")
        }
        append("</split-tunnel-info>\n</ipv4>\n<idle-timeout val='3600'/>\n<auth-timeout val='28800'/>\n</sslvpn-tunnel>\n")
    }

    private companion object {
        val PORTAL_PATHS = setOf("/remote/index", "/remote/fortisslvpn", "/remote/fortisslvpn_xml", "/remote/sslvpn-tunnel")
    }
}

/** One HTTP/1.1 request as the stand-in reads it: head up to the blank line, then a Content-Length body. */
class HttpRequest(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
    fun cookie(name: String): String? =
        headers["cookie"]?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** An application/x-www-form-urlencoded body. */
    fun form(): Map<String, String> = String(body, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        /** Null at a clean end of stream. Bytes after the request stay in [input]. */
        fun read(input: InputStream): HttpRequest? {
            val head = ByteArrayOutputStream()
            var last4 = 0
            while (last4 != 0x0D0A0D0A) {
                val b = input.read()
                if (b < 0) {
                    if (head.size() == 0) return null
                    throw IOException("connection closed inside a request head")
                }
                head.write(b)
                last4 = (last4 shl 8) or b
                if (head.size() > 16_384) throw IOException("request head too long")
            }
            val lines = String(head.toByteArray(), Charsets.ISO_8859_1).trimEnd().split("\r\n")
            val parts = lines.first().split(' ')
            if (parts.size != 3 || !parts[2].startsWith("HTTP/")) throw IOException("bad request line: ${lines.first()}")
            val headers = lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            // Only a Content-Length body is read, so a chunked request body, which an HTTP/1.1
            // server must accept, is not decoded here and its bytes are read as the next request.
            val length = headers["content-length"]?.toInt() ?: 0
            val body = input.readNBytes(length)
            if (body.size < length) throw IOException("connection closed inside a request body")
            return HttpRequest(parts[0], parts[1].substringBefore('?'), headers, body)
        }

        fun response(status: Int, reason: String, body: String = "", headers: List<String> = emptyList()): ByteArray {
            val bytes = body.toByteArray(Charsets.UTF_8)
            val head = buildString {
                append("HTTP/1.1 $status $reason\r\n")
                headers.forEach { append(it).append("\r\n") }
                append("Content-Length: ${bytes.size}\r\n\r\n")
            }
            return head.toByteArray(Charsets.ISO_8859_1) + bytes
        }
    }
}

/** Writes one frame at a time: u16 total length, 0x50 0x50, u16 payload length, payload. */
internal fun writeFrame(output: OutputStream, payload: ByteArray) {
    val total = payload.size + 6
    synchronized(output) {
        output.write(byteArrayOf((total shr 8).toByte(), total.toByte(), 0x50, 0x50, (payload.size shr 8).toByte(), payload.size.toByte()) + payload)
        output.flush()
    }
}
