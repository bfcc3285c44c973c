/*
 * Signs the request only when asked, opens a connection to the site joined with the path, and
 * turns the status and body into a reply on the IO dispatcher. Callers can tell the failures
 * apart: SignedOut for missing credentials, Rejected for signing errors, Network for I/O errors.
 */
package com.obvato.phone.data

import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseApi
import com.obvato.phone.core.SyncServerText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one gateway-slot request, signed with the device key when [signed] is set,
 * and returns its HTTP status and body. Transport failures throw
 * `GatewaySlotException.Network`.
 */
internal suspend fun sendRequest(
    http: GatewaySlotsHttp,
    signed: Boolean,
    method: String,
    path: String,
    body: ByteArray,
): GatewaySlotsHttp.Reply = withContext(Dispatchers.IO) {
    // Signed headers are built before the connection is opened, so signing failures throw before
    // any network work starts.
    val headers = LinkedHashMap<String, String>()
    if (signed) {
        val key = http.key
        val deviceId = http.deviceId()
        // Both the key and the device id are needed; if either is null, no request is sent.
        if (key == null || deviceId == null) {
            throw GatewaySlotException.SignedOut(SyncServerText.notSignedIn)
        }
        // Seconds since the epoch, part of the signed string.
        val timestamp = System.currentTimeMillis() / 1000
        val signature = try {
            // The signature covers the method, path, timestamp and body bytes, so the exact body
            // must go out unchanged.
            key.sign(LicenseApi.signingString(method, path, timestamp, body))
        } catch (e: Exception) {
            throw GatewaySlotException.Rejected(e.message ?: e.javaClass.simpleName)
        }
        headers["X-Contour-Device"] = deviceId
        headers["X-Contour-Time"] = timestamp.toString()
        headers["X-Contour-Signature"] = Base64.getEncoder().encodeToString(signature)
    }
    val connection = try {
        // Trimming trailing slashes keeps a single slash between the site and a path that starts
        // with one.
        URL(http.site.trimEnd('/') + path).openConnection() as HttpURLConnection
    } catch (e: IOException) {
        throw GatewaySlotException.Network(e.message ?: e.javaClass.simpleName)
    }
    try {
        connection.requestMethod = method
        connection.connectTimeout = GatewaySlotsHttp.TIMEOUT_MS
        connection.readTimeout = GatewaySlotsHttp.TIMEOUT_MS
        connection.setRequestProperty("User-Agent", http.userAgent)
        connection.setRequestProperty("X-Contour-Language", L10n.current.code)
        for ((name, value) in headers) {
            connection.setRequestProperty(name, value)
        }
        // Only POST writes the body, although the body is signed for every method.
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // Outside 200–299 the error stream is read, and it may be null; a missing stream reads as
        // empty text.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        GatewaySlotsHttp.Reply(code, text)
    } catch (e: IOException) {
        throw GatewaySlotException.Network(e.message ?: e.javaClass.simpleName)
    } finally {
        // Runs on success and on every failure path once the connection exists.
        connection.disconnect()
    }
}
