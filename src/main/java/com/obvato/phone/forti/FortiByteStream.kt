package com.obvato.phone.forti

/** A byte stream; chunks are received in order. */
interface FortiByteStream {
    /** Bounds the next [receive]s. */
    fun setReadTimeout(ms: Int) {}

    suspend fun send(bytes: ByteArray)

    suspend fun receive(): ByteArray

    fun close()
}
