package com.obvato.phone.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Следит за сетью телефона под VPN: сама VPN-сеть не считается. [onChange] получает true, когда
 * сеть пропала, и false, когда появилась другая. Сеть, найденная сразу после [start], сменой не
 * считается.
 */
class UnderlyingNetworkWatcher(
    context: Context,
    private val log: (String) -> Unit,
    private val onChange: (lost: Boolean) -> Unit,
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /** Текущая сеть вне VPN; null — сети нет. */
    @Volatile
    var current: Network? = null
        private set

    @Volatile
    private var reported = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previous = current
            current = network
            if (reported && previous != network) onChange(false)
            reported = true
        }

        override fun onLost(network: Network) {
            if (network != current) return
            current = null
            onChange(true)
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val handler = Handler(Looper.getMainLooper())
        runCatching {
            // The app's own default network is the VPN once it is up, so the best network without
            // VPN is followed instead. Before Android 12 every such network is reported, and the
            // newest one counts.
            if (Build.VERSION.SDK_INT >= 31) {
                connectivity.registerBestMatchingNetworkCallback(request, callback, handler)
            } else {
                connectivity.registerNetworkCallback(request, callback, handler)
            }
        }.onFailure { log("сеть: не слежу за сменой сети: ${it.message}") }
    }

    fun stop() {
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        current = null
    }
}
