package com.obvato.phone.data

import android.content.Context
import androidx.core.content.edit

/**
 * Pinned SSH host-key fingerprints, one per host and port, kept in private shared preferences.
 */
class SshHostKeys(context: Context) {
    /**
     * MODE_PRIVATE keeps the pins readable only by this app.
     */
    private val prefs = context.getSharedPreferences("sshHostKeys", Context.MODE_PRIVATE)

    /**
     * "Example.COM " and "example.com" share one pin, while each port gets its own, for example
     * "example.com:22".
     */
    private fun id(host: String, port: Int) = "${host.trim().lowercase()}:$port"

    /** The pinned fingerprint for this host and port, or null when none is pinned. */
    fun pinned(host: String, port: Int): String? = prefs.getString(id(host, port), null)

    /** Pin [fingerprint] for [host]:[port]. */
    fun remember(fingerprint: String, host: String, port: Int) =
        prefs.edit { putString(id(host, port), fingerprint) }

    /** Drop the pin for [host]:[port]. */
    fun forget(host: String, port: Int) = prefs.edit { remove(id(host, port)) }
}
