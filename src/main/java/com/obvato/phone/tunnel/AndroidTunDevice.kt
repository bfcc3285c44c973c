/*
 * Wraps a VPN file descriptor as a packet device: each read returns one packet copied out of a
 * reused 32 KiB buffer, and each write sends one packet under a lock. The suspend read and write
 * move the same work to the IO dispatcher, while the blocking variants run it on the caller's
 * thread. Once close has set the flag, a failed read returns null instead of throwing; write
 * failures are dropped in every case.
 */
package com.obvato.phone.tunnel

import android.os.ParcelFileDescriptor

import com.obvato.phone.forti.TunnelDevice

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Интерфейс Android-туннеля как устройство, отдающее сырые IP-пакеты. */
class AndroidTunDevice(
    private val descriptor: ParcelFileDescriptor,
) : TunnelDevice {
    private val input = FileInputStream(descriptor.fileDescriptor)
    private val output = FileOutputStream(descriptor.fileDescriptor)
    /**
     * Shared by both read paths; each result is a copy of its first count bytes, so a returned
     * packet is not changed by later reads.
     */
    private val buffer = ByteArray(32 * 1024)
    /**
     * Makes write and writeBlocking take turns, so only one packet is written at a time.
     */
    private val writeLock = Any()

    /**
     * Volatile so that a close on one thread is seen by threads blocked in read or write.
     */
    @Volatile
    private var closed = false

    override suspend fun read(): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                val count = input.read(buffer)
                // A negative count means end of stream; a 1400-byte packet gives count 1400 and a
                // 1400-byte copy.
                if (count < 0) null else buffer.copyOf(count)
            } catch (error: IOException) {
                if (closed) null else throw error
            }
        }

    override suspend fun write(packet: ByteArray) {
        withContext(Dispatchers.IO) {
            synchronized(writeLock) {
                try {
                    if (!closed) output.write(packet)
                } catch (_: IOException) {
                    // Закрытый туннель больше не принимает пакеты.
                }
            }
        }
    }

    /** Блокирующее чтение пакета; null — конец потока или устройство закрыто. */
    @Throws(IOException::class)
    fun readBlocking(): ByteArray? =
        try {
            val count = input.read(buffer)
            if (count >= 0) buffer.copyOf(count) else null
        } catch (error: IOException) {
            if (closed) null else throw error
        }

    fun writeBlocking(packet: ByteArray) {
        synchronized(writeLock) {
            try {
                if (!closed) output.write(packet)
            } catch (_: IOException) {
            }
        }
    }

    override fun close() {
        // The flag is set before the descriptor closes, so reads that fail because of the close
        // already see closed as true.
        closed = true
        // Close errors are ignored, so close can be called more than once.
        runCatching { descriptor.close() }
    }
}
