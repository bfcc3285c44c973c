/*
 * Converts between integers and big-endian byte arrays, where Int keeps only its low 16 bits and
 * Long its low 32.
 */
package com.obvato.phone.forti

internal fun bytes(value: Int): ByteArray =
    byteArrayOf((value shr 8).toByte(), value.toByte())

internal fun bytes(value: Long): ByteArray =
    byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

internal fun u16(value: ByteArray): Int =
    ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)

internal fun u32(value: ByteArray): Long {
    var result = 0L
    // Any array length works, with each byte shifting earlier ones left: [0x01, 0x02] yields
    // 0x0102.
    for (byte in value) result = (result shl 8) or (byte.toLong() and 0xFF)
    return result
}
