/*
 * Fetches a region's direct-set catalog over HttpURLConnection on the IO dispatcher and returns
 * the body text with the reply's ETag as a CatalogReply, or null on a 304. On an error reply, the
 * body is read as a small JSON problem object whose message becomes the failure text.
 */
package com.obvato.phone.data

import com.obvato.phone.core.CatalogReply
import com.obvato.phone.core.DirectSetCatalogFailure
import com.obvato.phone.core.DirectSetCatalogTransport
import com.obvato.phone.core.L10n
import com.obvato.phone.core.tr
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Downloads the signed direct-set catalog of a region from the site, unsigned. A 304 to the
 * cached copy's ETag means it is still current; any other non-200 reply is a
 * [DirectSetCatalogFailure] carrying the site's message.
 */
class CatalogHttp(private val site: String, private val userAgent: String) : DirectSetCatalogTransport {

    override suspend fun fetch(country: String, etag: String?): CatalogReply? = withContext(Dispatchers.IO) {
        val url = URL("${site.trimEnd('/')}$PATH?country=${URLEncoder.encode(country, "UTF-8")}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Contour-Language", L10n.current.code)
            etag?.let { connection.setRequestProperty("If-None-Match", it) }
            val status = connection.responseCode
            // Null tells the caller to keep its cached copy; the finally block still disconnects.
            if (status == 304) return@withContext null
            // The error stream can be null, giving empty text. Decoding then fails and the message
            // falls back to the generic text with the status, e.g. 500.
            val text = (if (status == 200) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status != 200) {
                val problem = runCatching { json.decodeFromString(Problem.serializer(), text) }.getOrNull()
                throw DirectSetCatalogFailure(problem?.message ?: tr("Сайт ответил ошибкой %s", status))
            }
            // The ETag is null when the reply has no such header.
            CatalogReply(text, connection.getHeaderField("ETag"))
        } finally {
            connection.disconnect()
        }
    }

    @Serializable
    private class Problem(val message: String? = null)

    companion object {
        const val PATH = "/api/v1/direct-sets"
        /**
         * Unknown keys are ignored so that extra fields in a problem reply don't make decoding
         * fail and lose the message.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
