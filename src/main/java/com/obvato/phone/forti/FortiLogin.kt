package com.obvato.phone.forti

import com.obvato.phone.core.tr

/**
 * The pure-byte FortiClient login flow: username/password → optional
 * second factor → `SVPNCOOKIE` → tunnel configuration. Sockets and TLS
 * stay outside; this only speaks [FortiByteStream].
 *
 * * `POST /remote/logincheck` with `ajax=1`: a body carrying `tokeninfo=`
 *   or starting with `ret=2` is an OTP challenge that must be answered
 *   with a second `POST` carrying the user's `code` together with the
 *   challenge's fields echoed back;
 * * a 401/403/200 without a cookie is a wrong credential;
 * * the session is then warmed with `GET /remote/index` and
 *   `GET /remote/fortisslvpn`, and the tunnel configuration is read from
 *   `GET /remote/fortisslvpn_xml`.
 */
public object FortiLogin {

    /**
     * A handed-out cookie plus the parsed configuration.
     */
    public class Result(
        public val cookie: String,
        public val configuration: FortiTunnelConfiguration,
    )

    /** Supplies the second-factor code; returning null/empty aborts with [FortiLoginException.OtpRequired]. */
    public fun interface OtpProvider {
        public suspend fun code(challenge: FortiOtpChallenge): String?
    }

    /**
     * Opens a fresh stream for each request made after the login itself.
     */
    public fun interface Reconnect {
        public suspend fun open(): FortiByteStream
    }

    public suspend fun perform(
        stream: FortiByteStream,
        host: String,
        credentials: FortiCredentials,
        otp: OtpProvider? = null,
        trace: ((String) -> Unit)? = null,
        reconnect: Reconnect? = null,
    ): Result {
        val first = FortiHttp.request(
            method = "POST",
            path = "/remote/logincheck",
            host = host,
            form = listOf(
                "username" to credentials.username,
                "credential" to credentials.password,
                "realm" to (credentials.realm ?: ""),
                "ajax" to "1",
            ),
        )
        val firstResponse = exchange(stream, trace, first)
        val challenge = otpChallenge(firstResponse)

        val cookie: String
        if (challenge == null) {
            val directCookie = firstResponse.cookies["SVPNCOOKIE"]
            // A 200 counts as success only when it also sets a non-empty SVPNCOOKIE. A 200 without
            // one is treated as a rejected login, the same as 401 or 403.
            if (firstResponse.status == 200 && !directCookie.isNullOrEmpty()) {
                cookie = directCookie
            } else if (firstResponse.status == 401 || firstResponse.status == 403 ||
                firstResponse.status == 200
            ) {
                throw FortiLoginException.BadCredentials()
            } else {
                // Any other status is reported with at most the first 200 characters of the body.
                throw FortiLoginException.UnexpectedResponse(
                    firstResponse.status,
                    firstResponse.bodyText.take(200),
                )
            }
        } else {
            val code = otp?.code(challenge)
            // This also aborts when no provider was passed, because code is then null.
            if (code.isNullOrEmpty()) throw FortiLoginException.OtpRequired()
            val step2 = ArrayList<Pair<String, String>>()
            step2.add("username" to credentials.username)
            step2.add("code" to code)
            // Echo the challenge's tracking fields back.
            for (key in listOf("reqid", "polid", "grp", "portal", "peer", "magic")) {
                challenge.fields[key]?.let { step2.add(key to it) }
            }
            // The realm goes into the second step only when non-empty. The first step always sends
            // it, even as an empty string.
            val echoedRealm = credentials.realm
            if (!echoedRealm.isNullOrEmpty()) step2.add("realm" to echoedRealm)
            step2.add("ajax" to "1")
            step2.add("just_logged_in" to "1")

            val second = FortiHttp.request(
                method = "POST",
                path = "/remote/logincheck",
                host = host,
                form = step2,
            )
            val secondResponse = exchange(stream, trace, second)
            // If the answer to the code is another challenge, the code was rejected. A reply
            // without a cookie is treated the same way.
            if (otpChallenge(secondResponse) != null) throw FortiLoginException.BadOtp()
            val secondCookie = secondResponse.cookies["SVPNCOOKIE"]
            if (secondCookie.isNullOrEmpty()) throw FortiLoginException.BadOtp()
            cookie = secondCookie
        }

        return finish(stream, host, cookie, trace, reconnect)
    }

    /** Detects an OTP challenge in a logincheck response, or null. */
    public fun otpChallenge(response: FortiHttpResponse): FortiOtpChallenge? {
        val body = response.bodyText
        // A challenge is recognised when "tokeninfo=" appears anywhere in the body or the body
        // starts with "ret=2". Any other body counts as a plain login reply.
        if (!body.contains("tokeninfo=") && !body.startsWith("ret=2")) return null
        val fields = LinkedHashMap<String, String>()
        // Fields are split on commas and line breaks, and only the first '=' separates key from
        // value. For example, "ret=2,reqid=7,tokeninfo=" yields ret→"2", reqid→"7" and
        // tokeninfo→"". A repeated key keeps its last value.
        for (segment in body.split(',', '\n', '\r')) {
            val separator = segment.indexOf('=')
            if (separator < 0) continue
            fields[segment.substring(0, separator)] = segment.substring(separator + 1)
        }
        // A challenge without a tokeninfo field still counts, with an empty token string.
        return FortiOtpChallenge(fields["tokeninfo"].orEmpty(), fields)
    }

    private suspend fun finish(
        stream: FortiByteStream,
        host: String,
        cookie: String,
        trace: ((String) -> Unit)?,
        reconnect: Reconnect?,
    ): Result {
        // This response is not checked; the request only warms the session.
        finishRequest(host, cookie, reconnect, stream, trace, "/remote/index")

        val portalResponse = finishRequest(host, cookie, reconnect, stream, trace, "/remote/fortisslvpn")
        if (portalResponse.status != 200) {
            throw FortiLoginException.UnexpectedResponse(
                portalResponse.status,
                "GET /remote/fortisslvpn: ${portalResponse.bodyText.take(200)}",
            )
        }

        val xmlResponse = finishRequest(host, cookie, reconnect, stream, trace, "/remote/fortisslvpn_xml")
        if (xmlResponse.status != 200) {
            throw FortiLoginException.UnexpectedResponse(
                xmlResponse.status,
                "GET /remote/fortisslvpn_xml: ${xmlResponse.bodyText.take(200)}",
            )
        }
        try {
            return Result(cookie, FortiConfigXml.parse(xmlResponse.body))
        } catch (cause: FortiConfigXmlException) {
            // Parse failures are rethrown wrapped as a login error.
            throw FortiLoginException.Configuration(cause)
        }
    }

    /**
     * One `GET` with the session cookie: via a fresh stream when a
     * [reconnect] factory is given (closed afterwards), else on
     * [stream].
     */
    private suspend fun finishRequest(
        host: String,
        cookie: String,
        reconnect: Reconnect?,
        stream: FortiByteStream,
        trace: ((String) -> Unit)?,
        target: String,
    ): FortiHttpResponse {
        val request = FortiHttp.request("GET", target, host, cookie)
        if (reconnect == null) return exchange(stream, trace, request)
        val fresh = reconnect.open()
        // The fresh stream is closed even when the exchange throws.
        return try {
            exchange(fresh, trace, request)
        } finally {
            fresh.close()
        }
    }

    /**
     * Sends [request] and reads exactly one response; throws
     * [FortiLoginException.ConnectionClosed] if the gateway hangs up
     * without a complete response.
     */
    public suspend fun exchange(
        stream: FortiByteStream,
        trace: ((String) -> Unit)? = null,
        request: ByteArray,
    ): FortiHttpResponse {
        val response = exchangeOnce(stream, request)
        if (trace != null) {
            // Report the request line, status, header names and cookie value lengths.
            val method = request.takeWhile { it != '\r'.code.toByte() && it != '\n'.code.toByte() }
                .toByteArray().toString(Charsets.UTF_8)
            val headers = response.headers.keys.sorted().joinToString(",")
            // Cookies are traced as name plus value length, never the value itself.
            val cookie = response.cookies.entries
                .map { "${it.key}(${it.value.length})" }
                .sorted()
                .joinToString(",")
            val report = tr(
                "%s → %s; заголовки: %s; cookie: %s",
                method,
                response.status,
                headers,
                cookie.ifEmpty { tr("нет") },
            )
            trace(
                if (response.status != 200 || method.contains("logincheck")) {
                    report + tr("; тело: ") + response.bodyText.take(300).replace("\n", " ")
                } else {
                    report
                },
            )
        }
        return response
    }

    private suspend fun exchangeOnce(stream: FortiByteStream, request: ByteArray): FortiHttpResponse {
        stream.send(request)
        val reader = FortiHttpResponseReader()
        while (true) {
            val chunk = stream.receive()
            // An empty chunk means the gateway closed the stream. The reader may still complete a
            // response then; otherwise the close is reported as ConnectionClosed.
            if (chunk.isEmpty()) {
                return try {
                    reader.finish() ?: throw FortiLoginException.ConnectionClosed()
                } catch (cause: FortiHttpResponseReader.ReadException) {
                    throw FortiLoginException.Http(cause)
                }
            }
            try {
                // The first complete response ends the loop.
                reader.feed(chunk)?.let { return it }
            } catch (cause: FortiHttpResponseReader.ReadException) {
                throw FortiLoginException.Http(cause)
            }
        }
    }
}
