/*
 * Turns tunnel settings and an endpoint into WireGuard userspace-API text, and folds a statistics
 * dump back into one Statistics. Keys arrive as base64 and are written as hex, so any key that
 * fails to convert makes make return null.
 */
package com.obvato.phone.core

/**
 * Builds WireGuard UAPI configuration text and parses its statistics.
 */
object WgUapi {

    class Statistics(
        val lastHandshakeSeconds: Long,
        val rxBytes: Long,
        val txBytes: Long,
    )

    /** Full-tunnel UAPI text, or null when any key is malformed. */
    fun make(
        settings: TunnelSettings,
        endpointHost: String,
        endpointPort: Int,
        listenPort: Int = 0,
    ): String? {
        val priv = WireGuardKeys.hex(settings.clientPrivateKey) ?: return null
        val pub = WireGuardKeys.hex(settings.serverPublicKey) ?: return null
        val lines = buildList {
            add("private_key=$priv")
            if (listenPort > 0) add("listen_port=$listenPort")
            // public_key opens the peer section, so interface lines (private_key, listen_port)
            // must come before it and peer lines after it; replace_peers drops existing peers
            // first.
            add("replace_peers=true")
            add("public_key=$pub")
            if (settings.presharedKey.isNotEmpty()) {
                // buildList is inline, so this return leaves make itself: a malformed optional PSK
                // yields null for the whole config.
                val psk = WireGuardKeys.hex(settings.presharedKey) ?: return null
                add("preshared_key=$psk")
            }
            add("endpoint=$endpointHost:$endpointPort")
            add("persistent_keepalive_interval=${settings.persistentKeepalive}")
            add("replace_allowed_ips=true")
            add("allowed_ip=0.0.0.0/0")
        }
        return lines.joinToString("\n") + "\n"
    }

    /** Parses the UAPI statistics dump (`key=value` lines).
     *  Unknown keys and malformed values are ignored. */
    fun parseStatistics(text: String): Statistics {
        var handshake = 0L
        var rx = 0L
        var tx = 0L
        // Lines without '=' or with non-numeric values are skipped; rx and tx sum over every peer
        // (100 and 50 give 150), while handshake keeps the latest time.
        text.lineSequence().forEach { line ->
            val value = line.substringAfter('=', "").toLongOrNull() ?: return@forEach
            when (line.substringBefore('=')) {
                "last_handshake_time_sec" -> handshake = maxOf(handshake, value)
                "rx_bytes" -> rx += value
                "tx_bytes" -> tx += value
            }
        }
        return Statistics(handshake, rx, tx)
    }
}
