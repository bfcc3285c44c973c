/*
 * Encodes and parses PPP control packets, which have a four-byte header (code, identifier,
 * big-endian total length) followed by option data; the Code constants name the message types a
 * negotiator dispatches on. parse trusts the length field, and encode recomputes it from data, so
 * a parsed packet re-encodes without any trailing bytes.
 */
package com.obvato.phone.forti

/**
 * Управляющий пакет PPP: code(1) identifier(1) length(2) data.
 */
class ControlPacket(val code: Int, val identifier: Int, val data: ByteArray = ByteArray(0)) {

    fun encode(): ByteArray {
        // The length includes the header, so 3 data bytes give 7, written as 0x00 then 0x07;
        // toByte keeps only the low 8 bits of every field.
        val length = 4 + data.size
        return byteArrayOf(
            code.toByte(), identifier.toByte(), (length shr 8).toByte(), length.toByte(),
        ) + data
    }

    override fun equals(other: Any?) =
        other is ControlPacket && code == other.code &&
            identifier == other.identifier && data.contentEquals(other.data)

    /**
     * Leaves data out of the hash, which stays consistent with equals because equal packets share
     * code and identifier.
     */
    override fun hashCode() = 31 * code + identifier

    object Code {
        const val CONFIGURE_REQUEST = 1
        const val CONFIGURE_ACK = 2
        const val CONFIGURE_NAK = 3
        const val CONFIGURE_REJECT = 4
        const val TERMINATE_REQUEST = 5
        const val TERMINATE_ACK = 6
        const val CODE_REJECT = 7
        const val PROTOCOL_REJECT = 8
        const val ECHO_REQUEST = 9
        const val ECHO_REPLY = 10
        const val DISCARD_REQUEST = 11
    }

    companion object {
        /** Разбор по полю длины: хвост за length отбрасывается. */
        fun parse(body: ByteArray): ControlPacket? {
            if (body.size < 4) return null
            // Reads the length as unsigned big-endian, so bytes 0x01 0x00 give 256.
            val length = ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
            // A 6-byte body declaring length 5 passes and yields one data byte, with the last byte
            // dropped; a length below 4 or beyond the buffer yields null.
            if (length < 4 || length > body.size) return null
            return ControlPacket(
                body[0].toInt() and 0xFF, body[1].toInt() and 0xFF,
                body.copyOfRange(4, length),
            )
        }
    }
}
