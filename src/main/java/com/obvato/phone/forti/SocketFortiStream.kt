/*
 * Adapts a connected socket to FortiByteStream, running each blocking write and read on
 * Dispatchers.IO and turning IOExceptions into FortiConnectException. An empty array from receive
 * means end of stream or that close has run. The closed flag is shared between close and receive,
 * so a read broken by closing the socket returns empty instead of throwing.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin byte stream over a connected `java.net.Socket`.
 */
internal class SocketFortiStream(
    private val socket: Socket,
    @Volatile private var timeoutMs: Int,
) : FortiByteStream {

    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()
    private val closed = AtomicBoolean(false)

    /**
     * Write failures become ConnectionFailed, carrying the exception message or else the
     * exception's class name.
     */
    override suspend fun send(bytes: ByteArray) = withContext(Dispatchers.IO) {
        try {
            output.write(bytes)
            output.flush()
        } catch (error: IOException) {
            throw FortiConnectException.ConnectionFailed(error.message ?: error.javaClass.simpleName)
        }
    }

    override suspend fun receive(): ByteArray = withContext(Dispatchers.IO) {
        if (closed.get()) return@withContext ByteArray(0)
        // Each call reads once and returns a fresh copy sized to the bytes read, at most 65536.
        val buffer = ByteArray(65536)
        // The timeout message uses integer division, so a timeout of 2500 ms shows as 2 seconds.
        try {
            val read = input.read(buffer)
            when {
                // A non-positive read means the peer closed the connection (EOF).
                read <= 0 -> ByteArray(0)
                else -> buffer.copyOf(read)
            }
        } catch (timeout: SocketTimeoutException) {
            // A timeout after close() is an empty read; otherwise it is an error.
            if (closed.get()) ByteArray(0)
            else throw FortiConnectException.TimedOut(tr("шлюз не ответил за %s с", timeoutMs / 1000))
        } catch (error: IOException) {
            if (closed.get()) ByteArray(0)
            else throw FortiConnectException.ConnectionFailed(error.message ?: tr("соединение оборвано"))
        }
    }

    override fun close() {
        // compareAndSet makes close run only once, and any error raised while closing the socket
        // is ignored.
        if (closed.compareAndSet(false, true)) {
            runCatching { socket.close() }
        }
    }

    override fun setReadTimeout(ms: Int) {
        timeoutMs = ms
        // timeoutMs is updated even if setting soTimeout fails, and being volatile, it gives a
        // read on another thread the new value for its message.
        runCatching { socket.soTimeout = ms }
    }
}
