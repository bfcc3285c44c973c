package com.obvato.phone.forti

/**
 * Формат кадра внутри TLS-туннеля Fortinet:
 *
 *     суммарная длина (2, big-endian) | 0x50 0x50 | длина нагрузки (2, big-endian) | полезная нагрузка
 */
object FortinetFrame {
    /** Два байта 0x50 0x50 ('PP'). */
    const val MAGIC = 20560
    /** Заворачивает PPP-пакет в кадр Fortinet. */
    fun encode(payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PAYLOAD) {
            "PPP-пакет не помещается в кадр Fortinet"
        }
        val frameLength = HEADER_SIZE + payload.size
        return byteArrayOf(
            (frameLength shr 8).toByte(),
            frameLength.toByte(),
            'P'.code.toByte(),
            'P'.code.toByte(),
            (payload.size shr 8).toByte(),
            payload.size.toByte(),
        ) + payload
    }

    const val HEADER_SIZE = 6
    const val MAX_PAYLOAD = 0xFFFF - HEADER_SIZE
}
