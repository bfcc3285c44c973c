/*
 * Builds raw HTTP/1.1 request bytes for talking to the FortiGate, with an optional session cookie
 * and form body. Form fields are percent-encoded byte by byte, so the body is pure ASCII.
 */
package com.obvato.phone.forti

import java.util.Locale

object FortiHttp {

    /**
     * Builds a minimal HTTP/1.1 request (headers + optional form body).
     * `Content-Length` is computed over UTF-8 bytes.
     */
    fun request(
        method: String,
        path: String,
        host: String,
        cookie: String? = null,
        form: List<Pair<String, String>> = emptyList(),
    ): ByteArray {
        // Without form fields the body is empty, and the request ends at the blank line.
        val body = if (form.isEmpty()) "" else formEncoded(form)
        val sb = StringBuilder()
        sb.append("$method $path HTTP/1.1\r\n")
        sb.append("Host: $host\r\n")
        sb.append("User-Agent: Mozilla/5.0 SV1\r\n")
        sb.append("Accept: */*\r\n")
        sb.append("Accept-Encoding: identity\r\n")
        sb.append("Pragma: no-cache\r\n")
        sb.append("Cache-Control: no-store, no-cache, must-revalidate\r\n")
        sb.append("If-Modified-Since: Sat, 1 Jan 2000 00:00:00 GMT\r\n")
        // The cookie value is inserted as-is, without any encoding.
        if (cookie != null) sb.append("Cookie: SVPNCOOKIE=$cookie\r\n")
        if (method == "POST") {
            sb.append("Content-Type: application/x-www-form-urlencoded\r\n")
            // Because the body is percent-encoded ASCII, its byte count equals its character
            // count, so "a=%C3%A9" gives 8.
            sb.append("Content-Length: ${body.toByteArray(Charsets.UTF_8).size}\r\n")
        }
        // This blank line ends the headers, and the body follows it directly.
        sb.append("\r\n")
        sb.append(body)
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /** Percent-encodes `key=value` pairs joined by `&`. */
    fun formEncoded(fields: List<Pair<String, String>>): String =
        fields.joinToString("&") { (k, v) -> "${percentEncode(k)}=${percentEncode(v)}" }

    // Unreserved characters per RFC 3986 are left as-is; everything else is %-HEX.
    private fun percentEncode(text: String): String {
        val out = StringBuilder()
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so -61 becomes 0xC3.
            val c = b.toInt() and 0xFF
            val unreserved = c in 0x30..0x39 || c in 0x41..0x5A || c in 0x61..0x7A ||
                c == 0x2D || c == 0x2E || c == 0x5F || c == 0x7E
            // "é" encodes to bytes C3 A9 and becomes "%C3%A9", and a space becomes "%20" rather
            // than "+".
            if (unreserved) out.append(c.toChar()) else out.append("%%%02X".format(Locale.ROOT, c))
        }
        return out.toString()
    }
}
