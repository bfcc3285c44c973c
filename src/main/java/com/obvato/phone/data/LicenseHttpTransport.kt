/*
 * Sends each license request as a signed JSON POST on the IO dispatcher and turns the reply into
 * either a token reply or a thrown error. The four public calls only choose a path, a body
 * serializer and whether a device id goes along. The shared post step encodes the body once and
 * signs those bytes together with the method, path and a seconds timestamp. It then sends the same
 * bytes and decodes the reply according to its status.
 */
package com.obvato.phone.data

import com.obvato.phone.core.DeviceKey
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseApi
import com.obvato.phone.core.LicenseFailure
import com.obvato.phone.core.LicenseTransport
import com.obvato.phone.core.tr
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The license backend client. Every call is an HTTP POST carrying the request signed with
 * the device key as `X-Contour-Signature`; a non-200 reply is decoded as the typed failure
 * envelope and thrown as a [LicenseFailure]; a reply that doesn't parse is an [IOException].
 */
class LicenseHttpTransport(
    private val site: String,
    private val key: DeviceKey,
    appVersion: String,
) : LicenseTransport {
    private val userAgent = "ContourPhone/$appVersion"

    /**
     * Registration passes no device id, so no X-Contour-Device header is sent.
     */
    override suspend fun register(request: LicenseApi.Register): LicenseApi.TokenReply =
        post("/api/v1/devices/register", LicenseApi.Register.serializer(), request, device = null)

    override suspend fun refresh(request: LicenseApi.Refresh, device: String): LicenseApi.TokenReply =
        post("/api/v1/license/refresh", LicenseApi.Refresh.serializer(), request, device)

    override suspend fun exchange(request: LicenseApi.Exchange, device: String): LicenseApi.TokenReply =
        post("/api/v1/auth/exchange", LicenseApi.Exchange.serializer(), request, device)

    override suspend fun logout(device: String): LicenseApi.TokenReply =
        post("/api/v1/auth/logout", MapSerializer(String.serializer(), String.serializer()), emptyMap(), device)

    private suspend fun <Body> post(
        path: String,
        serializer: KSerializer<Body>,
        body: Body,
        device: String?,
    ): LicenseApi.TokenReply = withContext(Dispatchers.IO) {
        // The signature covers exactly these bytes, and the same array is written to the
        // connection below, so signed and sent bodies match.
        val bytes = httpJson.encodeToString(serializer, body).toByteArray(Charsets.UTF_8)
        // Whole seconds, e.g. 12,345 ms becomes 12; the same value goes in X-Contour-Time so the
        // server can rebuild the signing string.
        val time = System.currentTimeMillis() / 1000
        val signature = key.sign(LicenseApi.signingString("POST", path, time, bytes))

        // Trailing slashes on site are dropped so joining with a path that starts with '/' gives
        // no double slash.
        val connection = (URL("${site.trimEnd('/')}$path").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("X-Contour-Time", time.toString())
            connection.setRequestProperty(
                "X-Contour-Signature",
                Base64.getEncoder().encodeToString(signature),
            )
            // The app's current language, sent along with every request.
            connection.setRequestProperty("X-Contour-Language", L10n.current.code)
            device?.let { connection.setRequestProperty("X-Contour-Device", it) }

            connection.outputStream.use { it.write(bytes) }

            val status = connection.responseCode
            // The error stream may be null; that case, like an empty body, reads as empty bytes
            // and so as empty text.
            val reply = (if (status == 200) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            val text = reply.toString(Charsets.UTF_8)
            if (status != 200) {
                // A body that isn't the failure envelope, including empty text, falls back to an
                // "http" failure naming the status.
                val failure = runCatching {
                    httpJson.decodeFromString(LicenseApi.Failure.serializer(), text)
                }.getOrNull()
                throw failure?.let { LicenseFailure(it.error, it.message) }
                    ?: LicenseFailure("http", tr("Сервер лицензий ответил ошибкой %s", status))
            }
            // A 200 reply that doesn't decode is rethrown as IOException, keeping it apart from
            // license failures.
            try {
                httpJson.decodeFromString(LicenseApi.TokenReply.serializer(), text)
            } catch (e: SerializationException) {
                throw IOException("bad reply", e)
            }
        } finally {
            // Runs on success and on every thrown failure.
            connection.disconnect()
        }
    }

    private companion object {
        /** Ignores unknown fields and encodes default values. */
        val httpJson = Json {
            // Reply fields this client doesn't model are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
