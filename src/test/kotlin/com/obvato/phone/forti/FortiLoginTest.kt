/*
 * Runs FortiLogin.perform against in-memory FortiByteStream connections that answer each request
 * from a lambda. The first connection takes the login POST and any OTP answer, and a Gateway opens
 * a fresh Connection for each later page fetch through the Reconnect interface. The checks cover
 * the exact bytes of the login request, the order of page fetches, closing of reconnected streams,
 * the cookie and parsed configuration in the result, cookie values kept out of the trace, and the
 * FortiLoginException subtype for each failure.
 */
package com.obvato.phone.forti

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The HTTPS login that precedes the tunnel: FortiLogin over FortiHttp and FortiHttpResponseReader. */
class FortiLoginTest {

    /** One connection: answers each request it is sent from [answer], then reads as closed. */
    private class Connection(private val answer: (String) -> String?) : FortiByteStream {
        /**
         * Every send is recorded in order, so tests can check the requests sent on each
         * connection.
         */
        val requests = mutableListOf<String>()
        private var pending: ByteArray? = null
        var closed = false

        override suspend fun send(bytes: ByteArray) {
            val request = String(bytes, Charsets.UTF_8)
            requests += request
            // The reply is computed when the request is sent; a null answer leaves nothing
            // pending, so the next receive gets an empty array.
            pending = answer(request)?.toByteArray()
        }

        /**
         * The reply is handed out once. Every later receive gives an empty array, which the login
         * sees as the stream having closed.
         */
        override suspend fun receive(): ByteArray = pending.also { pending = null } ?: ByteArray(0)

        override fun close() {
            closed = true
        }
    }

    /**
     * The smallest configuration the login needs: one DNS server and an assigned address inside
     * ipv4.
     */
    private val xml = "<sslvpn-tunnel><ipv4><dns ip=\"10.0.0.53\"/><assigned-addr ipv4=\"10.212.134.7\"/></ipv4></sslvpn-tunnel>"

    /**
     * Content-Length counts UTF-8 bytes, not characters.
     */
    private fun ok(body: String, vararg headers: String) =
        "HTTP/1.1 200 OK\r\n" + headers.joinToString("") { "$it\r\n" } + "Content-Length: ${body.toByteArray().size}\r\n\r\n$body"

    /** A gateway's pages after login; [portal] and [config] may be replaced to test failures. */
    private fun pages(portal: String = ok("<html/>"), config: String = ok(xml)): (String) -> String? = { request ->
        val path = request.substringAfter(' ').substringBefore(' ')
        when {
            // The cookie is checked before the path, so any page fetched without exactly this
            // Cookie header gets 403.
            !request.contains("\r\nCookie: SVPNCOOKIE=c00kie\r\n") -> "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"
            path == "/remote/index" -> ok("")
            path == "/remote/fortisslvpn" -> portal
            path == "/remote/fortisslvpn_xml" -> config
            else -> "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
        }
    }

    private class Gateway(val later: (String) -> String?) : FortiLogin.Reconnect {
        val opened = mutableListOf<Connection>()
        /**
         * Each reconnect gets its own Connection, kept so tests can check its single request and
         * that it was closed.
         */
        override suspend fun open(): FortiByteStream = Connection(later).also { opened += it }
    }

    private fun passwordCheck(request: String): String {
        val form = request.substringAfter("\r\n\r\n")
        // Only the password percent-encoded as UTF-8, with the space as %20, is accepted; success
        // answers ret=1 and sets the cookie.
        return if (form.contains("&credential=s%20cr%C3%A9%26%3D&")) ok("ret=1,redir=/remote/index", "Set-Cookie: SVPNCOOKIE=c00kie; path=/; secure")
        else "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n"
    }

    /**
     * A space, a non-ASCII letter, & and = in the password test the form encoding; the realm is
     * null.
     */
    private val user = FortiCredentials("ann", "s cré&=", null)

    @Test
    fun logsInAndReadsTheConfigurationOverFreshConnections(): Unit = runBlocking {
        val first = Connection(::passwordCheck)
        val gateway = Gateway(pages())
        val traced = mutableListOf<String>()
        val result = FortiLogin.perform(first, "gw.test:10443", user, trace = { traced += it }, reconnect = gateway)

        // The body has 56 bytes: 12 for the user, 1 + 11 + 18 for the encoded credential, then 7
        // for the empty realm and 7 for ajax. A null realm is sent as an empty realm field.
        assertEquals(
            "POST /remote/logincheck HTTP/1.1\r\nHost: gw.test:10443\r\nUser-Agent: Mozilla/5.0 SV1\r\nAccept: */*\r\n" +
                "Accept-Encoding: identity\r\nPragma: no-cache\r\nCache-Control: no-store, no-cache, must-revalidate\r\n" +
                "If-Modified-Since: Sat, 1 Jan 2000 00:00:00 GMT\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
                "Content-Length: 56\r\n\r\nusername=ann&credential=s%20cr%C3%A9%26%3D&realm=&ajax=1",
            first.requests.single(),
        )
        // Each page comes over its own fresh connection, in the order index, portal,
        // configuration.
        assertEquals(listOf("/remote/index", "/remote/fortisslvpn", "/remote/fortisslvpn_xml"),
            gateway.opened.map { it.requests.single().substringAfter("GET ").substringBefore(' ') })
        assertTrue(gateway.opened.all { it.closed })
        assertEquals("c00kie", result.cookie)
        assertEquals("10.212.134.7", result.configuration.assignedAddress)
        assertEquals(listOf("10.0.0.53"), result.configuration.dnsServers)
        // The trace names cookies by length only.
        assertTrue(traced.first().contains("SVPNCOOKIE(6)") && traced.none { it.contains("c00kie") })
    }

    @Test
    fun loginFailuresAreTyped(): Unit = runBlocking {
        // fail is a Java void call, so the throw after it is needed for the try branch to type as
        // Exception; it is never reached.
        suspend fun failure(first: (String) -> String?, later: (String) -> String? = pages(), credentials: FortiCredentials = user): Exception =
            try {
                FortiLogin.perform(Connection(first), "gw.test:443", credentials, reconnect = Gateway(later))
                fail("logged in")
                throw AssertionError()
            } catch (e: FortiLoginException) {
                e
            }

        // A 401, a 403 and a 200 with ret=0 all count as bad credentials.
        assertTrue(failure(::passwordCheck, credentials = FortiCredentials("ann", "wrong")) is FortiLoginException.BadCredentials)
        assertTrue(failure({ "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n" }) is FortiLoginException.BadCredentials)
        assertTrue(failure({ ok("ret=0") }) is FortiLoginException.BadCredentials)
        // Any other status is reported with its code and body text.
        val unexpected = failure({ "HTTP/1.1 503 Busy\r\nContent-Length: 4\r\n\r\nbusy" }) as FortiLoginException.UnexpectedResponse
        assertEquals(503, unexpected.status)
        assertEquals("busy", unexpected.body)
        assertTrue(failure({ null }) is FortiLoginException.ConnectionClosed)
        // Without a blank line the header never ends, so the reader waits until the stream closes.
        assertTrue(failure({ "<html>" }) is FortiLoginException.ConnectionClosed)
        // A complete header that is not HTTP fails in the reader and is reported as an Http error,
        // not as a closed connection.
        assertTrue(failure({ "SSH-2.0\r\n\r\n" }) is FortiLoginException.Http)

        // The login itself succeeds here; the redirect on the portal page is what fails.
        val portal = failure(::passwordCheck, pages(portal = "HTTP/1.1 302 Found\r\nContent-Length: 0\r\n\r\n"))
        assertEquals(302, (portal as FortiLoginException.UnexpectedResponse).status)
        // A configuration with no assigned address wraps the parser's typed error.
        val config = failure(::passwordCheck, pages(config = ok("<sslvpn-tunnel/>"))) as FortiLoginException.Configuration
        assertEquals(FortiConfigXmlException.Kind.NO_ASSIGNED_ADDRESS, config.error.kind)
    }

    @Test
    fun otpChallengeIsAnsweredOnTheSameConnection(): Unit = runBlocking {
        // ret=2 is the OTP challenge; its fields come back in the answer, and tokeninfo becomes
        // the challenge's method.
        val challenge = ok("ret=2,reqid=77,polid=1-2,grp=staff,portal=full,peer=ann,magic=1-abc,tokeninfo=ftm_push\n")
        val asked = mutableListOf<FortiOtpChallenge>()
        // The same connection answers the code with ret=1 and the cookie, so the OTP must be sent
        // on the first stream, not a reconnect.
        val first = Connection { request ->
            if (request.contains("code=123456")) ok("ret=1", "Set-Cookie: SVPNCOOKIE=c00kie") else challenge
        }
        val withRealm = FortiCredentials("ann", "s cré&=", "eng")
        val result = FortiLogin.perform(first, "gw.test:443", withRealm,
            otp = { asked += it; "123456" }, reconnect = Gateway(pages()))
        assertEquals("c00kie", result.cookie)
        assertEquals("ftm_push", asked.single().method)
        // The challenge fields are echoed in their order, followed by the realm from the
        // credentials, ajax=1 and just_logged_in=1.
        assertTrue(first.requests[1].endsWith(
            "username=ann&code=123456&reqid=77&polid=1-2&grp=staff&portal=full&peer=ann&magic=1-abc&realm=eng&ajax=1&just_logged_in=1"))

        // No code to give, or a code the gateway answers with another challenge.
        try {
            // No otp callback means a challenge cannot be answered.
            FortiLogin.perform(Connection { challenge }, "gw.test:443", user, reconnect = Gateway(pages()))
            fail()
        } catch (_: FortiLoginException.OtpRequired) {
        }
        try {
            // A code answered with a new challenge is a bad code, not another prompt.
            FortiLogin.perform(Connection { challenge }, "gw.test:443", user, otp = { "000000" }, reconnect = Gateway(pages()))
            fail()
        } catch (_: FortiLoginException.BadOtp) {
        }
    }
}
