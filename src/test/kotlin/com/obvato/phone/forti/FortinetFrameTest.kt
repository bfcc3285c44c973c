package com.obvato.phone.forti

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The Fortinet tunnel framing: `u16 total | 0x50 0x50 | u16 payload | payload`. */
class FortinetFrameTest {

    @Test
    fun framesSurviveAnySplitOfTheStream() {
        val small = byteArrayOf(0xC0.toByte(), 0x21, 1, 1, 0, 4)
        val large = ByteArray(3000) { it.toByte() }
        val encoded = FortinetFrame.encode(small)
        assertArrayEquals(byteArrayOf(0, 12, 0x50, 0x50, 0, 6) + small, encoded)

        val stream = encoded + FortinetFrame.encode(large) + encoded
        val parser = FortinetFrameParser()
        val frames = mutableListOf<ByteArray>()
        // Uneven pieces: headers and bodies cut anywhere, the large frame outgrowing the buffer.
        var at = 0
        var step = 1
        while (at < stream.size) {
            val end = minOf(stream.size, at + step)
            frames += parser.feed(stream.copyOfRange(at, end))
            at = end
            step = step * 3 + 1
        }
        assertEquals(3, frames.size)
        assertArrayEquals(small, frames[0])
        assertArrayEquals(large, frames[1])
        assertArrayEquals(small, frames[2])
        assertEquals(0, parser.pendingByteCount)

        // Several frames in one chunk come out together; a trailing half frame waits.
        val twoAndAHalf = encoded + encoded + encoded.copyOf(4)
        assertEquals(2, parser.feed(twoAndAHalf).size)
        assertEquals(4, parser.pendingByteCount)
        assertArrayEquals(small, parser.feed(encoded.copyOfRange(4, encoded.size)).single())
    }

    @Test
    fun badHeadersFailAndDropTheBuffer() {
        val headers = listOf(
            byteArrayOf(0, 8, 0x48, 0x54, 0, 2),   // not 'PP' ("HTTP/1.1" starts like this)
            byteArrayOf(0, 6, 0x50, 0x50, 0, 0),   // total below 7: no body
            byteArrayOf(0, 10, 0x50, 0x50, 0, 5),  // payload length is not total - 6
        )
        for (header in headers) {
            val parser = FortinetFrameParser()
            try {
                parser.feed(FortinetFrame.encode(byteArrayOf(1)) + header + ByteArray(4))
                fail("accepted ${header.toList()}")
            } catch (e: FortinetFrameParser.BadHeader) {
                assertArrayEquals(header, e.header)
            }
            assertEquals(0, parser.pendingByteCount)
        }
    }

    @Test
    fun oversizedPayloadIsRefused() {
        assertEquals(0xFFFF, FortinetFrame.encode(ByteArray(FortinetFrame.MAX_PAYLOAD)).size)
        try {
            FortinetFrame.encode(ByteArray(FortinetFrame.MAX_PAYLOAD + 1))
            fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.isNotEmpty())
        }
    }
}
