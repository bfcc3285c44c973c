/*
 * Moves the encrypted sync blob to and from the site over HTTP, implementing SyncServerTransport
 * with fetch, put and delete. Each of the three builds its request through send, which signs the
 * method, path, current time and body with the device key and attaches the device id. Non-200
 * replies go to failure, which turns status codes and the JSON problem body into
 * SyncServerException kinds. Success bodies are parsed with decode; parse errors become Server
 * exceptions.
 */
package com.obvato.phone.data

import com.obvato.phone.core.DeviceKey
import com.obvato.phone.core.IsoSecondsSerializer
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseApi
import com.obvato.phone.core.SyncServerBlob
import com.obvato.phone.core.SyncServerException
import com.obvato.phone.core.SyncServerText
import com.obvato.phone.core.SyncServerTransport
import com.obvato.phone.core.tr
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Carries the encrypted sync blob to and from the site. Every request is signed with the
 * device's own key.
 */
class SyncHttp(
    private val site: String,
    private val key: DeviceKey,
    private val deviceId: () -> String?,
    appVersion: String,
) : SyncServerTransport {

    /**
     * For appVersion "2.1" this is "Contour/2.1 (android)".
     */
    private val userAgent = "Contour/$appVersion (android)"

    /**
     * Sends a signed GET with an empty body. Only revision is required in the reply; an absent
     * ciphertext stays null, and updatedAt is parsed by IsoSecondsSerializer when present.
     */
    override suspend fun fetch(): SyncServerBlob {
        val reply = send("GET", ByteArray(0), emptyMap())
        if (reply.status != 200) throw failure(reply)
        val decoded = decode(BlobReply.serializer(), reply.body)
        return SyncServerBlob(
            decoded.revision,
            // Ciphertext that is not valid base64 counts as an unreadable reply.
            decoded.ciphertext?.let {
                runCatching { Base64.getDecoder().decode(it) }.getOrNull()
                    ?: throw SyncServerException.Server(tr("Ответ сайта не разобрался"))
            },
            decoded.updatedAt?.let(IsoSecondsSerializer::parse),
            decoded.device,
        )
    }

    /**
     * The revision goes out quoted in If-Match, so 7 becomes "7"; a 412 reply turns into Conflict
     * carrying the server's revision. On success it returns the revision the server reports.
     */
    override suspend fun put(ciphertext: ByteArray, ifRevision: Int): Int {
        // Refuse to upload anything past the limit.
        if (ciphertext.size > MAXIMUM_CIPHERTEXT) throw SyncServerException.TooLarge()
        // The JSON sent is an object whose single ciphertext field holds the base64 text, and that
        // text is what gets signed.
        val body = json.encodeToString(
            PutBody.serializer(),
            PutBody(Base64.getEncoder().encodeToString(ciphertext)),
        ).toByteArray(Charsets.UTF_8)
        val reply = send("PUT", body, mapOf("If-Match" to "\"$ifRevision\""))
        if (reply.status != 200) throw failure(reply)
        return decode(RevisionReply.serializer(), reply.body).revision
    }

    /**
     * Sends a signed DELETE with an empty body and returns the revision the server reports
     * afterward.
     */
    override suspend fun delete(): Int {
        val reply = send("DELETE", ByteArray(0), emptyMap())
        if (reply.status != 200) throw failure(reply)
        return decode(RevisionReply.serializer(), reply.body).revision
    }

    /**
     * Any parse failure, such as a missing revision or a non-JSON body, surfaces as Server rather
     * than a serialization error.
     */
    private fun <T> decode(deserializer: KSerializer<T>, text: String): T =
        runCatching { json.decodeFromString(deserializer, text) }.getOrElse {
            throw SyncServerException.Server(tr("Ответ сайта не разобрался"))
        }

    /**
     * Runs the blocking connection on Dispatchers.IO. With no device id it throws SignedOut before
     * anything is signed or sent.
     */
    private suspend fun send(method: String, body: ByteArray, headers: Map<String, String>): Reply =
        withContext(Dispatchers.IO) {
            val id = deviceId()
                ?: throw SyncServerException.SignedOut(SyncServerText.notSignedIn)
            // Whole seconds. The same time value is signed and sent in X-Contour-Time, so the two
            // always match.
            val time = System.currentTimeMillis() / 1000
            val signature = key.sign(LicenseApi.signingString(method, PATH, time, body))

            // Trimming avoids a double slash when site ends in "/".
            val connection = URL(site.trimEnd('/') + PATH).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 20_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("User-Agent", userAgent)
                connection.setRequestProperty("X-Contour-Device", id)
                connection.setRequestProperty("X-Contour-Time", time.toString())
                connection.setRequestProperty(
                    "X-Contour-Signature",
                    Base64.getEncoder().encodeToString(signature),
                )
                connection.setRequestProperty("X-Contour-Language", L10n.current.code)
                // Caller headers are applied last, so one with the same name replaces a standard
                // header.
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }

                // Only PUT writes a body; GET and DELETE are signed over an empty array.
                if (method == "PUT") {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body) }
                }

                val status = connection.responseCode
                // errorStream can be null, and orEmpty then yields "", so failure falls back to
                // its status-based message.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                Reply(status, text)
            } catch (e: IOException) {
                throw SyncServerException.Network(e.message ?: e.javaClass.simpleName)
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Examples: 404 with error "unknown_device" becomes SignedOut, any other 404 becomes Rejected,
     * 500 becomes Server, and a 412 without a revision becomes Conflict(0).
     */
    private fun failure(reply: Reply): SyncServerException {
        val problem = runCatching { json.decodeFromString(Problem.serializer(), reply.body) }.getOrNull()
        val message = problem?.message ?: tr("Сайт ответил ошибкой %s", reply.status)

        return when {
            reply.status == 412 -> SyncServerException.Conflict(problem?.revision ?: 0)
            reply.status == 413 -> SyncServerException.TooLarge()
            reply.status == 429 -> SyncServerException.RateLimited()
            // && binds tighter than ||, so each status is paired only with its own error code.
            reply.status == 403 && problem?.error == "no_account" ||
                reply.status == 404 && problem?.error == "unknown_device" ->
                SyncServerException.SignedOut(message)
            reply.status in 400..499 -> SyncServerException.Rejected(message)
            else -> SyncServerException.Server(message)
        }
    }

    /** The server's reply to GET; the ciphertext and the other fields may be absent. */
    @Serializable
    private class BlobReply(
        val revision: Int,
        val ciphertext: String? = null,
        val updatedAt: String? = null,
        val device: String? = null,
    )

    /**
     * Error body the server may send with a failure; every field is optional.
     */
    @Serializable
    private class Problem(
        val error: String? = null,
        val message: String? = null,
        val revision: Int? = null,
    )

    @Serializable
    private class PutBody(val ciphertext: String)

    /**
     * Status code plus the body text, which is empty when no stream was available.
     */
    private class Reply(val status: Int, val body: String)

    /** Every PUT and every DELETE answers with the number now current. */
    @Serializable
    private class RevisionReply(val revision: Int)

    companion object {
        const val PATH = "/api/v1/sync"

        /** Largest ciphertext the client will upload. */
        const val MAXIMUM_CIPHERTEXT = 1_048_576

        /**
         * ignoreUnknownKeys lets replies carry extra fields without breaking decode.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
