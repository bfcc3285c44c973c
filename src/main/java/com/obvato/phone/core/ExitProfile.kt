package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A configured exit: one WireGuard endpoint plus its mask flags and
 * optional check overrides.
 */
@Serializable
data class ExitProfile(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val countryCode: String = "",
    val endpointHost: String = "",
    val endpointPort: Int = DEFAULT_PORT,
    val serverPublicKey: String = "",
    val tunnelAddress: String = "10.66.66.2/32",
    val dnsServers: List<String> = listOf("1.1.1.1", "1.0.0.1"),
    val mtu: Int = DEFAULT_MTU,
    val persistentKeepalive: Int = DEFAULT_KEEPALIVE,
    val mask: Boolean = true,
    val vpsMask: Boolean? = null,
    val checkOverrides: JsonElement? = null,
) {
    /** The local toggle and the server's known mask state disagree (or the server state is unknown). */
    val serverScriptPending: Boolean get() = vpsMask != mask

    /** The server's mask state is known and differs from the local toggle. */
    val scriptSwitchesServer: Boolean get() = vpsMask != null && vpsMask != mask

    /**
     * Fallback order is trimmed name, then country name, then endpoint host, then a translated
     * default label.
     */
    val displayName: String
        get() {
            val trimmedName = name.trim()
            // A whitespace-only name counts as empty and falls through.
            if (trimmedName.isNotEmpty()) return trimmedName
            val countryName = Countries.name(countryCode)
            if (countryName != null) return countryName
            // Returned only when name, country and host give nothing.
            if (endpointHost.isEmpty()) return tr("Выход")
            return endpointHost
        }

    /** Tunnel address without its prefix length, parsed as IPv4. */
    val tunnelIPv4: IPv4Address? get() = IPv4Address.parse(tunnelAddress.substringBefore('/').trim())

    /**
     * Entries that fail to parse as IPv4, such as IPv6 or hostnames, are silently dropped, so this
     * can be shorter than dnsServers or empty.
     */
    val dnsAddresses: List<IPv4Address> get() = dnsServers.mapNotNull { IPv4Address.parse(it) }

    companion object {
        const val DEFAULT_PORT = 51820
        const val DEFAULT_KEEPALIVE = 25
        const val DEFAULT_MTU = 1420
    }
}
