package com.obvato.phone.forti

/**
 * Opens a connection to [host]:[port], trusting the server according to [trust].
 */
interface FortiConnector {
    /**
     * This is a suspending function, so callers must invoke it from a coroutine.
     */
    suspend fun connect(host: String, port: Int, trust: FortiTlsTrust): FortiByteStream
}
