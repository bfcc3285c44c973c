package com.obvato.phone.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.obvato.phone.ContourApp
import com.obvato.phone.core.tr
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class FortiVpnService : VpnService() {
    companion object {
        private const val ACTION_PREPARE = "com.obvato.phone.PREPARE_VPN"

        /** Called once when the system revokes the VPN; cleared before it is invoked. */
        @Volatile
        var onRevoked: (() -> Unit)? = null

        @Volatile
        var instance: FortiVpnService? = null
            private set

        @Volatile
        private var starting: CompletableDeferred<FortiVpnService>? = null

        suspend fun start(context: Context): FortiVpnService {
            // Reuse a live instance unless stop() has marked it as stopping.
            instance?.takeIf { !it.stopRequested }?.let { return it }
            val startedService = CompletableDeferred<FortiVpnService>()
            // onStartCommand completes this deferred when the prepare intent arrives.
            starting = startedService
            try {
                context.applicationContext.startService(
                    Intent(context.applicationContext, FortiVpnService::class.java)
                        .setAction(ACTION_PREPARE),
                )
            } catch (e: IllegalStateException) {
                starting = null
                throw IllegalStateException(
                    tr(
                        "Система не дала запустить службу VPN: %s",
                        e.message ?: e.javaClass.simpleName,
                    ),
                )
            }
            return try {
                // Fails after 10 seconds if the prepare intent is never handled; starting is
                // cleared either way. The timeout is no cancellation, so callers report it as a
                // failed start.
                withTimeoutOrNull(10_000) { startedService.await() }
                    ?: throw IllegalStateException(tr("Служба VPN не запустилась за 10 секунд"))
            } finally {
                starting = null
            }
        }

        fun stop(context: Context) {
            onRevoked = null
            val current = instance ?: return
            // Mark the instance as stopping before stopSelf so start() does not reuse it.
            current.stopRequested = true
            current.stopSelf()
        }
    }

    @Volatile
    private var stopRequested = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // A new start command cancels an earlier stop request, so start() can reuse this instance.
        stopRequested = false
        if (intent?.action == ACTION_PREPARE) {
            starting?.complete(this)
            return START_STICKY
        }
        // Any other start restores the tunnel; the flag tells whether it came with the system's VPN service action.
        (application as ContourApp).model.restoreTunnel(intent?.action == SERVICE_INTERFACE)
        return START_STICKY
    }

    override fun onRevoke() {
        // Cleared before invoking so the handler runs at most once per registration.
        val handler = onRevoked
        onRevoked = null
        handler?.invoke()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Clear the reference only if a newer instance has not replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
