package com.obvato.phone.forti

/**
 * PPP frames: protocol number followed by the packet body.  Protocol-field
 * compression is honored from peer frames but never sent.
 */
object PppPacket {
    class Split(val protocolNumber: Int, val body: ByteArray)

    /** Splits a frame into protocol number and packet body; null when too short. */
    fun split(packet: ByteArray): Split? {
        var index = 0
        if (packet.size >= 2 && packet[0] == 0xFF.toByte() && packet[1] == 0x03.toByte()) {
            index += 2 // skip address and control fields
        }
        /**
         * Empty frames, or frames with only address and control, have no protocol.
         */
        if (index >= packet.size) return null
        var protocol = packet[index].toInt() and 0xFF
        /**
         * An odd first byte marks a protocol field compressed to one byte, e.g. 0x21 for IP.
         */
        if (protocol and 0x01 == 0x01) {
            return Split(protocol, packet.copyOfRange(index + 1, packet.size))
        }
        /**
         * An uncompressed protocol needs a second byte, so a frame holding one even byte is
         * rejected.
         */
        if (index + 1 >= packet.size) return null
        protocol = (protocol shl 8) or (packet[index + 1].toInt() and 0xFF)
        return Split(protocol, packet.copyOfRange(index + 2, packet.size))
    }

    /** Prepends the two-byte protocol number to the body. */
    fun make(protocolNumber: Int, body: ByteArray): ByteArray =
        byteArrayOf((protocolNumber shr 8).toByte(), protocolNumber.toByte()) + body
}
