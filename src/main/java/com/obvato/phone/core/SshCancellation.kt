package com.obvato.phone.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cooperative cancellation flag for an SSH run.
 */
class SshCancellation {
    /**
     * Atomic so cancel() on one thread is seen by others; never reset.
     */
    private val flag = AtomicBoolean(false)
    fun cancel() {
        flag.set(true)
    }
    val isCancelled: Boolean get() = flag.get()
}
