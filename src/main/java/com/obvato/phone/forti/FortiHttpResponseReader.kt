/*
 * Collects the bytes of one HTTP response in a growing buffer and tries a full parse after every
 * chunk is fed, returning null until enough has arrived. The parse finds the blank line that ends
 * the headers and checks the status line. It then builds a lowercase header map and a cookie map.
 * The body is chosen by chunked encoding, then Content-Length, then a status that has no body,
 * then end of stream. Going over the size cap, or a bad status line, length or chunk size, throws
 * ReadException.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr

/**
 * Инкрементальный разборщик HTTP/1.1-ответа: вызвать [feed] на каждом прочитанном куске
 * и [finish] на EOF; до полного `\r\n\r\n` заголовков и полного тела возвращается `null`.
 */
class FortiHttpResponseReader {
    class ReadException(val kind: Kind, message: String = "") : Exception(message) {
        enum class Kind { MALFORMED, TOO_LARGE }
    }

    /** Ответ разобран; `null` — пока ждём ещё байтов. */
    fun feed(bytes: ByteArray): FortiHttpResponse? {
        buffer += bytes
        // The cap counts headers and body together, and a buffer of exactly MAX_SIZE bytes is
        // still accepted.
        if (buffer.size > MAX_SIZE) throw ReadException(ReadException.Kind.TOO_LARGE)
        return parse(atEnd = false)
    }

    /** EOF: тело без Content-Length и без chunked считается полным. */
    fun finish(): FortiHttpResponse? = parse(atEnd = true)

    private fun parse(atEnd: Boolean): FortiHttpResponse? {
        // Each call scans the whole buffer again from the start, so a header block split across
        // feeds is found once its last byte arrives.
        val headerEnd = find("\r\n\r\n".encodeToByteArray(), buffer) ?: return null
        val lines = String(buffer, 0, headerEnd, Charsets.UTF_8).split("\r\n")
        val statusLine = lines.first()
        // Empty pieces are dropped, so "HTTP/1.1 200 OK" gives status 200, while "HTTP/1.1" alone
        // fails the check below.
        val parts = statusLine.split(" ", limit = 3).filter { it.isNotEmpty() }
        val status = parts.getOrNull(1)?.toIntOrNull()
        if (parts.size < 2 || !parts[0].startsWith("HTTP/") || status == null) {
            throw ReadException(ReadException.Kind.MALFORMED, statusLine)
        }
        var headers = mutableMapOf<String, String>()
        var cookies = mutableMapOf<String, String>()
        for (line in lines.drop(1)) {
            val index = line.indexOf(':')
            if (index < 0) continue
            val name = line.substring(0, index).trim().lowercase()
            val value = line.substring(index + 1).trim()
            // A repeated header name keeps only its last value; Set-Cookie lines are also
            // collected by cookie name below.
            headers[name] = value
            if (name == "set-cookie") {
                // cookie-таблица: `NAME=value` ДО первого `;` (атрибуты Path/HttpOnly отбрасываем).
                val pair = value.split(";", limit = 2).first()
                val eq = pair.indexOf('=')
                if (eq >= 0) cookies[pair.substring(0, eq)] = pair.substring(eq + 1)
            }
        }
        // Offset 4 skips the CRLFCRLF terminator itself.
        var body = buffer.copyOfRange(headerEnd + 4, buffer.size)
        when {
            // Chunked encoding takes precedence over Content-Length when both are present.
            headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true -> {
                body = decodeChunked(body) ?: return null
            }
            headers["content-length"] != null -> {
                val length = headers["content-length"]!!.toIntOrNull()?.takeIf { it >= 0 }
                    ?: throw ReadException(ReadException.Kind.MALFORMED, "Content-Length")
                // Bytes past the declared length are dropped; for example, length 5 with 8
                // buffered bytes yields the first 5.
                if (body.size < length) return null
                body = body.copyOfRange(0, length)
            }
            status == 204 || status == 304 || status in 100..199 -> body = byteArrayOf()
            // At EOF the remaining bytes are the whole body; before EOF such a response is not yet
            // complete.
            atEnd -> Unit
            else -> return null
        }
        return FortiHttpResponse(status, headers, cookies, body)
    }

    /** Склеивает chunked-тело; `null` — последний чанк ещё не дочитан. */
    private fun decodeChunked(data: ByteArray): ByteArray? {
        var body = byteArrayOf()
        var position = 0
        while (true) {
            val lineEnd = find("\r\n".encodeToByteArray(), data, position) ?: return null
            val sizeText = String(data, position, lineEnd - position, Charsets.UTF_8)
                .substringBefore(";").trim()
            val size = sizeText.toIntOrNull(radix = 16)?.takeIf { it >= 0 }
                ?: throw ReadException(ReadException.Kind.MALFORMED, tr("размер чанка"))
            val start = lineEnd + 2
            // The zero-size last chunk needs two more bytes after its size line before the body
            // counts as complete; trailer headers are not parsed.
            if (size == 0) return if (data.size >= start + 2) body else null
            // сравнение в Long, чтобы огромный размер чанка не переполнил сумму
            if (data.size.toLong() < start.toLong() + size + 2) return null
            body += data.copyOfRange(start, start + size)
            // Chunk data is taken by its declared size, and the two bytes after it are skipped
            // without checking their values.
            position = start + size + 2  // пропускаем CRLF хвоста чанка
        }
    }

    companion object {
        const val MAX_SIZE = 1_048_576
        /** Позиция искомой последовательности или null. */
        fun find(needle: ByteArray, haystack: ByteArray, from: Int = 0): Int? {
            // Returns null for an empty needle or one longer than the haystack; the search starts
            // at from.
            if (needle.isEmpty() || haystack.size < needle.size) return null
            for (i in from..(haystack.size - needle.size)) {
                if (haystack[i] == needle[0] &&
                    (1 until needle.size).all { haystack[i + it] == needle[it] }) return i
            }
            return null
        }
    }

    /**
     * Holds every byte fed so far; nothing resets it, so each instance serves one response.
     */
    private var buffer = byteArrayOf()

}
