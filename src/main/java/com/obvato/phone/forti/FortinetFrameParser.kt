/*
 * Turns a byte stream into frame bodies. feed appends bytes to a growable buffer whose live window
 * is [start, end). It then reads six-byte big-endian headers and cuts out each complete body. A
 * partial frame stays buffered for the next feed, and a malformed header drops all buffered bytes
 * and throws BadHeader.
 */
package com.obvato.phone.forti

/** Декодер потоковых кадров: шестибайтовый заголовок и тело. */
class FortinetFrameParser {

    class BadHeader(val header: ByteArray) : Exception("плохой заголовок кадра")

    private var buffer = ByteArray(1024)
    private var start = 0
    private var end = 0

    /** Сколько байт ещё не образуют полные кадры. */
    val pendingByteCount: Int get() = end - start

    /** Добавляет байты и возвращает список готовых кадров. */
    fun feed(data: ByteArray): List<ByteArray> {
        // If the new data does not fit after end, live bytes move to index 0, into a bigger array
        // only when needed; e.g. 1024-byte buffer, 1000 live, 100 new: max(1100, 2048) gives 2048.
        if (end + data.size > buffer.size) {
            val active = end - start
            val needed = active + data.size
            var target = buffer
            if (needed > buffer.size) {
                target = ByteArray(maxOf(needed, buffer.size * 2))
            }
            System.arraycopy(buffer, start, target, 0, end - start)
            buffer = target
            end -= start
            start = 0
        }
        System.arraycopy(data, 0, buffer, end, data.size)
        end += data.size

        val frames = mutableListOf<ByteArray>()
        while (end - start >= FortinetFrame.HEADER_SIZE) {
            val totalLength = readUint16(start)
            val tag = readUint16(start + 2)
            val bodyLength = readUint16(start + 4)
            // Заголовок: полная длина кадра, метка 0x5050 и длина тела (на 6 меньше полной).
            if (tag != FortinetFrame.MAGIC || totalLength < 7 ||
                totalLength - FortinetFrame.HEADER_SIZE != bodyLength
            ) {
                val header = buffer.copyOfRange(start, start + FortinetFrame.HEADER_SIZE)
                start = 0
                end = 0
                throw BadHeader(header)
            }
            // The header is valid but the body is incomplete, so bytes stay for the next feed.
            if (end - start < totalLength) break
            val body = buffer.copyOfRange(start + FortinetFrame.HEADER_SIZE, start + totalLength)
            frames.add(body)
            start += totalLength
        }
        // Once everything is consumed, the next feed writes from index 0 without compacting.
        if (start == end) {
            start = 0
            end = 0
        }
        return frames
    }

    /**
     * Big-endian: bytes 0x00, 0x0A give 10, so header 00 0A 50 50 00 04 means a 10-byte frame with
     * a 4-byte body.
     */
    private fun readUint16(at: Int): Int =
        ((buffer[at].toInt() and 0xFF) shl 8) or (buffer[at + 1].toInt() and 0xFF)
}
