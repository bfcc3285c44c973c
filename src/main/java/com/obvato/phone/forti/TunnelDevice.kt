package com.obvato.phone.forti

/**
 * Packets pass as whole byte arrays. Close is a non-suspending call.
 */
interface TunnelDevice {
    /** Следующий пакет из тоннеля. */
    suspend fun read(): ByteArray?

    /** Пакет в тоннель. */
    suspend fun write(packet: ByteArray)

    fun close()
}
