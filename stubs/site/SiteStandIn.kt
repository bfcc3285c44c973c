// A stand-in for the app's site (tests and local runs), not the real thing: one HTTP server on
// 127.0.0.1 that answers the app's /api/v1 calls from what it was sent. It registers devices by
// their Ed25519 key and checks every signed request against it; its sign-in is a plain stand-in
// (the link page hands out a code at once and the exchange links an account); it issues no
// licence ever; it keeps each account's sync ciphertext and gateway slots in memory; it holds no
// direct-set catalog signed with the app's key, so it serves none.
package stubs.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each request body is read whole, then routed under one shared lock, so all the maps change one
 * request at a time; a Refusal thrown anywhere becomes its status and problem body, and any other
 * exception becomes a 400. The licence, code exchange, logout, sync, slot listing and claim routes
 * first pass signed(), which looks up the device header, verifies the signature over method, path,
 * time and body hash, and counts the request in a sliding sixty-second window. A sync PUT needs
 * If-Match equal to the current revision, and each PUT or DELETE raises the revision. A slot claim
 * returns a token that only hold() accepts, and slotJson() drops stale holders and ended pauses
 * whenever a slot is read.
 */
class SiteStandIn(
    port: Int = 0,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) : AutoCloseable {

    private class Device(val id: String, val key: PublicKey, val hw: String, val model: String) {
        var account: String? = null
        val requests = ArrayDeque<Long>()
    }

    private class LoginCode(val challenge: String, val device: String, val account: String)

    private class Blob(var revision: Int = 0, var ciphertext: String? = null, var updatedAt: Long? = null, var device: String? = null)

    private class Pause(val by: String, val byName: String, val until: Long?, val manual: Boolean)

    private class Slot(var holder: String? = null, var holderName: String = "", var since: Long = 0, var seen: Long = 0, var pause: Pause? = null)

    private class Ticket(val account: String, val slot: String, val device: String, val name: String)

    /** A refused request: [status] and the app's problem body {error, message, ...}. */
    private class Refusal(val status: Int, val error: String, message: String, val extra: JsonObjectBuilder.() -> Unit = {}) :
        Exception(message)

    private class Reply(val status: Int, val body: JsonObject?, val headers: Map<String, String> = emptyMap())

    private val devices = ConcurrentHashMap<String, Device>()
    private val codes = HashMap<String, LoginCode>()
    private val blobs = HashMap<String, Blob>()
    private val slots = HashMap<String, MutableMap<String, Slot>>()
    private val tickets = HashMap<String, Ticket>()
    private val lock = Any()
    private val random = SecureRandom()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { handle(it) }
        executor = this@SiteStandIn.executor
        start()
    }

    /** "127.0.0.1:port", the form the app's site setting takes. */
    val address: String get() = "127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            synchronized(lock) { route(exchange, body) }
        } catch (refusal: Refusal) {
            Reply(refusal.status, buildJsonObject {
                put("error", refusal.error)
                put("message", refusal.message)
                refusal.extra(this)
            })
        } catch (e: Exception) {
            Reply(400, buildJsonObject { put("error", "bad_request"); put("message", e.toString()) })
        }
        log("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        return when {
            method == "POST" && path == "/api/v1/devices/register" -> register(exchange, body)
            method == "POST" && path == "/api/v1/license/refresh" -> refresh(signed(exchange, body), body)
            method == "POST" && path == "/api/v1/auth/exchange" -> exchangeCode(signed(exchange, body), body)
            method == "POST" && path == "/api/v1/auth/logout" -> signed(exchange, body).let {
                it.account = null
                tokenReply(it)
            }
            path == "/api/v1/sync" -> sync(exchange, signed(exchange, body), body)
            method == "GET" && path == "/api/v1/slots" -> listSlots(signed(exchange, body))
            method == "POST" && path == "/api/v1/slots/claim" -> claim(signed(exchange, body), body)
            method == "POST" && path == "/api/v1/slots/hold" -> hold(body)
            method == "GET" && path == "/api/v1/direct-sets" -> catalog(query(exchange))
            method == "GET" && (path == "/link" || path.matches(Regex("/[a-z]{2}/link"))) -> link(query(exchange))
            else -> throw Refusal(404, "not_found", "No such endpoint: $method $path")
        }
    }

    // --- devices, sign-in and licence ---

    private fun register(exchange: HttpExchange, body: ByteArray): Reply {
        val request = parse(body)
        val key = runCatching {
            KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(request.text("publicKey"))))
        }.getOrNull() ?: throw Refusal(400, "bad_key", "The public key is not an Ed25519 key")
        // The device proves it holds the key it registers.
        verify(exchange, body, key)
        val device = Device(newId("d"), key, request.text("hw") ?: "", request.text("model") ?: "")
        devices[device.id] = device
        return tokenReply(device)
    }

    private fun refresh(device: Device, body: ByteArray): Reply {
        if (parse(body).text("hw") != device.hw) {
            throw Refusal(403, "hw_mismatch", "This device registered with another hardware id")
        }
        throw Refusal(402, "no_license", "The stand-in site issues no licences")
    }

    /** The sign-in page, stood in for: it signs in [account] (default "user") at once and returns to the app. */
    private fun link(query: Map<String, String>): Reply {
        val device = query["device"]?.takeIf { devices.containsKey(it) } ?: throw Refusal(404, "unknown_device", "Unknown device")
        val challenge = query["challenge"] ?: throw Refusal(400, "no_challenge", "No PKCE challenge")
        val code = newId("c")
        codes[code] = LoginCode(challenge, device, query["account"] ?: "user")
        return Reply(302, null, mapOf("Location" to "contour://auth?code=${URLEncoder.encode(code, "UTF-8")}"))
    }

    private fun exchangeCode(device: Device, body: ByteArray): Reply {
        val request = parse(body)
        val code = codes.remove(request.text("code"))?.takeIf { it.device == device.id }
            ?: throw Refusal(400, "bad_code", "The sign-in code is unknown or used")
        val verifier = request.text("verifier") ?: ""
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (challenge != code.challenge) throw Refusal(400, "bad_verifier", "The PKCE verifier does not match")
        device.account = code.account
        return tokenReply(device)
    }

    /** Never a token: the stand-in makes no licence. */
    private fun tokenReply(device: Device) = Reply(200, buildJsonObject {
        put("device", device.id)
        device.account?.let { put("account", it) }
        put("revoked", buildJsonArray { })
    })

    /** The device that signed this request; checks its key, its clock and its request rate. */
    private fun signed(exchange: HttpExchange, body: ByteArray): Device {
        val id = exchange.requestHeaders.getFirst("X-Contour-Device")
            ?: throw Refusal(401, "unsigned", "The request carries no device")
        val device = devices[id] ?: throw Refusal(404, "unknown_device", "Unknown device")
        verify(exchange, body, device.key)
        val now = clock()
        while (device.requests.isNotEmpty() && now - device.requests.first() >= 60) device.requests.removeFirst()
        if (device.requests.size >= REQUESTS_PER_MINUTE) throw Refusal(429, "rate_limited", "Too many requests")
        device.requests.addLast(now)
        return device
    }

    /** Ed25519 over "METHOD\npath\ntime\nsha256hex(body)", the time within five minutes of ours. */
    private fun verify(exchange: HttpExchange, body: ByteArray, key: PublicKey) {
        val headers = exchange.requestHeaders
        val time = headers.getFirst("X-Contour-Time")?.toLongOrNull()
            ?: throw Refusal(401, "unsigned", "The request carries no time")
        if (abs(clock() - time) > 300) throw Refusal(401, "clock", "The device clock is more than 5 minutes off")
        val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val input = "${exchange.requestMethod}\n${exchange.requestURI.rawPath}\n$time\n$hash".toByteArray()
        val valid = runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(input)
                verify(Base64.getDecoder().decode(headers.getFirst("X-Contour-Signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw Refusal(401, "bad_signature", "The signature does not match")
    }

    private fun accountOf(device: Device) = device.account ?: throw Refusal(403, "no_account", "This device is not signed in")

    // --- profile sync ---

    private fun sync(exchange: HttpExchange, device: Device, body: ByteArray): Reply {
        val blob = blobs.getOrPut(accountOf(device)) { Blob() }
        when (exchange.requestMethod) {
            "GET" -> return Reply(200, buildJsonObject {
                put("revision", blob.revision)
                blob.ciphertext?.let { put("ciphertext", it) }
                blob.updatedAt?.let { put("updatedAt", iso(it)) }
                blob.device?.let { put("device", it) }
            })
            "PUT" -> {
                val expected = exchange.requestHeaders.getFirst("If-Match")?.trim('"')?.toIntOrNull()
                    ?: throw Refusal(428, "precondition_required", "A write needs If-Match with the revision it replaces")
                if (expected != blob.revision) {
                    throw Refusal(412, "conflict", "The profile changed on the site") { put("revision", blob.revision) }
                }
                val ciphertext = parse(body).text("ciphertext")
                val size = ciphertext?.let { runCatching { Base64.getDecoder().decode(it).size }.getOrNull() }
                    ?: throw Refusal(400, "bad_ciphertext", "The ciphertext is not Base64")
                if (size > MAXIMUM_CIPHERTEXT) throw Refusal(413, "too_large", "The profile is too large")
                blob.ciphertext = ciphertext
            }
            "DELETE" -> blob.ciphertext = null
            else -> throw Refusal(405, "method", "No such method")
        }
        blob.revision++
        blob.updatedAt = clock()
        blob.device = device.id
        return Reply(200, buildJsonObject { put("revision", blob.revision) })
    }

    // --- gateway slots ---

    private fun listSlots(device: Device): Reply {
        val held = slots[accountOf(device)].orEmpty().mapNotNull { (id, slot) -> slotJson(id, slot) }
        return Reply(200, buildJsonObject {
            put("you", device.id)
            put("slots", buildJsonArray { held.forEach { add(it) } })
        })
    }

    /** Takes the slot over; a pause given is what the device it displaces keeps to. */
    private fun claim(device: Device, body: ByteArray): Reply {
        val request = parse(body)
        val id = request.text("slot")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "no_slot", "No slot")
        val name = request.text("name") ?: ""
        val account = accountOf(device)
        val slot = slots.getOrPut(account) { HashMap() }.getOrPut(id) { Slot() }
        val now = clock()
        val pause = (request["pause"] as? JsonObject)?.let {
            Pause(device.id, name, it["seconds"]?.jsonPrimitive?.intOrNull?.let { s -> now + s },
                it["manual"]?.jsonPrimitive?.booleanOrNull == true)
        }
        slot.apply { holder = device.id; holderName = name; since = now; seen = now; this.pause = pause }
        val token = newId("t")
        tickets[token] = Ticket(account, id, device.id, name)
        return Reply(200, buildJsonObject {
            put("you", device.id)
            put("slot", slotJson(id, slot) ?: JsonObject(emptyMap()))
            put("token", token)
        })
    }

    /** An op on the slot a claim token stands for; the token is the only credential. */
    private fun hold(body: ByteArray): Reply {
        val request = parse(body)
        val token = request.text("token")
        val ticket = tickets[token] ?: throw Refusal(404, "unknown_token", "The slot token is unknown or released")
        val slot = slots.getValue(ticket.account).getValue(ticket.slot)
        val now = clock()
        val mine = slot.holder == ticket.device
        when (request.text("op")) {
            "check" -> Unit
            "beat" -> if (mine) slot.seen = now
            "reclaim" -> slot.apply { holder = ticket.device; holderName = ticket.name; since = now; seen = now; pause = null }
            "release" -> {
                if (mine) slot.holder = null
                tickets.remove(token)
            }
            else -> throw Refusal(400, "bad_op", "Unknown op")
        }
        return Reply(200, buildJsonObject {
            put("you", ticket.device)
            put("slot", slotJson(ticket.slot, slot) ?: buildJsonObject { put("slot", ticket.slot) })
        })
    }

    /** The slot as the app reads it, after dropping a holder long unseen and pauses that ended; null when empty. */
    private fun slotJson(id: String, slot: Slot): JsonObject? {
        val now = clock()
        if (slot.holder != null && now - slot.seen > HOLDER_GONE_SECONDS) slot.holder = null
        slot.pause?.let { if (it.until?.let { until -> now >= until } ?: (!it.manual && slot.holder != it.by)) slot.pause = null }
        if (slot.holder == null && slot.pause == null) return null
        return buildJsonObject {
            put("slot", id)
            slot.holder?.let { device ->
                put("holder", buildJsonObject {
                    put("device", device)
                    put("name", slot.holderName)
                    put("since", iso(slot.since))
                    put("seenAgo", now - slot.seen)
                    put("alive", now - slot.seen <= ALIVE_SECONDS)
                })
            }
            slot.pause?.let { pause ->
                put("pause", buildJsonObject {
                    put("by", pause.by)
                    put("byName", pause.byName)
                    pause.until?.let { put("remaining", it - now) }
                    put("manual", pause.manual)
                })
            }
        }
    }

    // --- direct-set catalog ---

    private fun catalog(query: Map<String, String>): Reply {
        val country = query["country"]?.takeIf { it.matches(Regex("[A-Za-z]{2}")) }
            ?: throw Refusal(400, "bad_country", "The region must be two letters")
        throw Refusal(404, "no_catalog", "The stand-in site holds no signed direct-set catalog for ${country.uppercase()}")
    }

    // --- helpers ---

    private fun parse(body: ByteArray): JsonObject = Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject

    private fun JsonObject.text(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun newId(prefix: String) = prefix + ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).toString()

    companion object {
        const val MAXIMUM_CIPHERTEXT = 1_048_576
        const val REQUESTS_PER_MINUTE = 120
        const val ALIVE_SECONDS = 180
        const val HOLDER_GONE_SECONDS = 600

        /** Starts the stand-in on 127.0.0.1 at the port given (8080 without one) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val site = SiteStandIn(args.firstOrNull()?.toInt() ?: 8080, log = ::println)
            println("stand-in site at http://${site.address} (set the app's site address to ${site.address})")
            Thread.currentThread().join()
        }
    }
}
