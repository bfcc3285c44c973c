/*
 * Feeds FortiHttpResponseReader raw response bytes in pieces. feed must return null until one
 * whole response has arrived and then return it parsed, finish ends a body that runs to the end of
 * the stream, and bad or oversized input throws ReadException with a kind.
 */
package com.obvato.phone.forti

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

/** One HTTP/1.1 response read incrementally, as FortiLogin reads the gateway's answers. */
class FortiHttpResponseReaderTest {

    @Test
    fun contentLengthBodyCompletesAcrossChunksWithCookies() {
        // Content-Length 7 covers exactly "ret=1\r\n"; the EXTRA after it is not part of the
        // response.
        val text = "HTTP/1.1 200 OK\r\nContent-Length: 7\r\n" +
            "Set-Cookie: SVPNCOOKIE=abc=def; path=/; secure; httponly\r\n" +
            "Set-Cookie: SVPNNETWORKCOOKIE=x\r\n\r\nret=1\r\nEXTRA"
        val reader = FortiHttpResponseReader()
        val bytes = text.toByteArray()
        // The first 20 bytes end inside the headers.
        assertNull(reader.feed(bytes.copyOf(20)))
        // The last 7 bytes are "\r\nEXTRA", so after this piece only 5 of the 7 body bytes have
        // arrived.
        assertNull(reader.feed(bytes.copyOfRange(20, bytes.size - 7)))
        // The final piece completes the body with its "\r\n", and its trailing bytes are ignored.
        val response = reader.feed(bytes.copyOfRange(bytes.size - 7, bytes.size))!!
        assertEquals(200, response.status)
        assertEquals("ret=1\r\n", response.bodyText)
        // Header names are stored in lower case.
        assertEquals("7", response.headers["content-length"])
        // Each cookie's value is cut at the first = and at the first ; so later = signs stay in
        // the value and attributes are dropped.
        assertEquals(mapOf("SVPNCOOKIE" to "abc=def", "SVPNNETWORKCOOKIE" to "x"), response.cookies)
    }

    @Test
    fun chunkedEofAndBodylessResponses() {
        val chunked = FortiHttpResponseReader()
        // Transfer-Encoding is matched regardless of case, and the chunk extension after ; is
        // skipped.
        assertNull(chunked.feed("HTTP/1.1 200 OK\r\nTransfer-Encoding: Chunked\r\n\r\n5;x=1\r\n<?xml\r\n".toByteArray()))
        // The zero-size last chunk has arrived but not the CRLF that ends the body, so the reader
        // still waits.
        assertNull(chunked.feed("3\r\n/>\n\r\n0\r\n".toByteArray()))
        assertEquals("<?xml/>\n", chunked.feed("\r\n".toByteArray())!!.bodyText)

        // Neither length nor chunks: the body runs to the end of the stream.
        val eof = FortiHttpResponseReader()
        assertNull(eof.feed("HTTP/1.0 302 Found\r\nLocation: /remote/login\r\n\r\npartial".toByteArray()))
        // finish turns whatever body has arrived into the response; with the header block
        // unfinished it returns null.
        val closed = eof.finish()!!
        assertEquals(302, closed.status)
        assertEquals("partial", closed.bodyText)
        assertNull(FortiHttpResponseReader().apply { feed("HTTP/1.1 200 OK\r\n".toByteArray()) }.finish())

        // These statuses carry no body even without a length header.
        for (status in listOf(204, 304, 101)) {
            val response = FortiHttpResponseReader().feed("HTTP/1.1 $status X\r\n\r\n".toByteArray())!!
            assertEquals(0, response.body.size)
        }
    }

    @Test
    fun malformedAndOversizedResponsesThrow() {
        // A non-HTTP status line, a non-numeric status, a negative length and a chunk size that is
        // not hex.
        val malformed = listOf(
            "SSH-2.0-OpenSSH\r\n\r\n",
            "HTTP/1.1 abc\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n",
        )
        for (text in malformed) {
            assertKind(FortiHttpResponseReader.ReadException.Kind.MALFORMED) { FortiHttpResponseReader().feed(text.toByteArray()) }
        }
        val reader = FortiHttpResponseReader()
        reader.feed("HTTP/1.1 200 OK\r\nContent-Length: 2000000\r\n\r\n".toByteArray())
        // The declared length alone is accepted. Once the headers plus MAX_SIZE body bytes are
        // held, the total exceeds MAX_SIZE and the feed throws.
        assertKind(FortiHttpResponseReader.ReadException.Kind.TOO_LARGE) { reader.feed(ByteArray(FortiHttpResponseReader.MAX_SIZE)) }
    }

    /**
     * fail throws AssertionError, which the catch does not take, so a block that returns normally
     * fails the test.
     */
    private fun assertKind(kind: FortiHttpResponseReader.ReadException.Kind, block: () -> Unit) {
        try {
            block()
            fail("no error")
        } catch (e: FortiHttpResponseReader.ReadException) {
            assertEquals(kind, e.kind)
        }
    }
}
