package com.obvato.phone.core

/**
 * Everything a running tunnel needs: endpoint, keys, client address, DNS,
 * MTU and the routing table as included and excluded routes. Settings built
 * by [make] carry the endpoint as an IPv4 literal, and a masked tunnel's MTU
 * is capped to [MASKED_MTU_CEILING].
 */
data class TunnelSettings(
    val name: String,
    val endpointHost: String,
    val endpointPort: Int,
    val serverPublicKey: String,
    val clientPrivateKey: String,
    val presharedKey: String = "",
    val address: String,
    val prefixLength: Int = 32,
    val dnsServers: List<String> = emptyList(),
    /** Tunnel MTU. [make] caps a masked tunnel to [MASKED_MTU_CEILING]
     * regardless of what the profile requested. */
    val mtu: Int = 1360,
    val masked: Boolean = true,
    val includedRoutes: List<String> = listOf("0.0.0.0/0"),
    val excludedRoutes: List<String> = emptyList(),
    val persistentKeepalive: Int = ExitProfile.DEFAULT_KEEPALIVE,
    /** Id of the profile these settings were built from, if any. */
    val profileId: java.util.UUID? = null,
    /** Digest of the direct list these settings were built from
     * (see [directDigest]), if any. */
    val directDigest: String? = null,
    /** Normalized direct-list domains these settings were built from;
     * null when there are none. */
    val directZones: List<String>? = null,
) {
    /** User-facing form problems for the profile editor. Empty when the
     * settings are valid. */
    fun problems(): List<String> = buildList {
        if (IPv4Address.parse(endpointHost) == null) {
            add(tr("Адрес VPS должен быть IPv4, например 203.0.113.7"))
        }
        if (endpointPort !in 1..65535) add(tr("Порт VPS: от 1 до 65535"))
        if (!WireGuardKeys.isValid(serverPublicKey)) {
            add(tr("Открытый ключ сервера не разбирается (44 символа base64)"))
        }
        if (!WireGuardKeys.isValid(clientPrivateKey)) {
            add(tr("Закрытый ключ клиента не разбирается (44 символа base64)"))
        }
        // The preshared key is optional, so it is validated only when present.
        if (presharedKey.isNotEmpty() && !WireGuardKeys.isValid(presharedKey)) {
            add(tr("Общий ключ не разбирается (44 символа base64)"))
        }
        if (IPv4Address.parse(address) == null) {
            add(tr("Адрес клиента в туннеле должен быть IPv4"))
        }
        if (prefixLength !in 1..32) add(tr("Длина префикса адреса: от 1 до 32"))
        dnsServers.forEach { dns ->
            if (IPv4Address.parse(dns) == null) add(tr("DNS «%s» не IPv4", dns))
        }
        if (mtu !in 1280..1500) add(tr("MTU: от 1280 до 1500"))
        (includedRoutes + excludedRoutes).forEach { route ->
            if (IPv4Network.parse(route) == null) add(tr("Маршрут «%s» не CIDR IPv4", route))
        }
        // With no included routes, allowedIps() would have nothing to route.
        if (includedRoutes.isEmpty()) add(tr("Нужен хотя бы один маршрут в туннель"))
    }

    /** Key over the engine-level fields of the config; name, DNS and
     * routes are not part of it. */
    fun engineKey(): String = listOf(
        endpointHost, endpointPort, serverPublicKey, clientPrivateKey,
        presharedKey, address, persistentKeepalive,
        masked, mtu,
    ).joinToString("|")

    /**
     * Allowed-ips for the peer: the included routes minus the excluded
     * routes and the endpoint /32.
     */
    fun allowedIps(): List<String> = Routes.complement(
        includedRoutes,
        excludedRoutes + "$endpointHost/32",
    )

    companion object {
        /** Upper MTU bound applied to masked tunnels in [make]. */
        const val MASKED_MTU_CEILING = 1360

        /** Only the first this many direct-list domains are used. */
        const val MAX_DIRECT_DOMAINS = 100

        /** Maximum number of lookups in flight in [resolveConcurrently]. */
        const val RESOLVE_CONCURRENCY = 16

        /** Subdomains resolved alongside every direct-list domain. */
        private val COMPANION_LABELS = listOf("www")

        /** Every IPv4 a name resolves to through the system resolver;
         * empty on failure. */
        fun resolveAllIPv4(name: String): List<String> = runCatching {
            // getAllByName throws for unknown hosts, which runCatching turns into an empty list.
            // The 4-byte check drops IPv6 results.
            java.net.InetAddress.getAllByName(name)
                .filter { it.address.size == 4 }
                .mapNotNull { it.hostAddress }
        }.getOrDefault(emptyList())

        /**
         * [resolveAll] over [names], concurrently and order-preserving.
         * Errors and timeouts count as empty; each result is awaited for
         * at most 20 s.
         */
        fun resolveConcurrently(
            names: List<String>,
            resolveAll: (String) -> List<String>,
        ): List<List<String>> {
            // For zero or one name, a thread pool gains nothing, so resolution runs on the calling
            // thread.
            if (names.size <= 1) return names.map(resolveAll)
            val pool = java.util.concurrent.Executors.newFixedThreadPool(
                minOf(RESOLVE_CONCURRENCY, names.size),
            )
            return try {
                // Everything is submitted before anything is awaited, so the pool runs up to
                // RESOLVE_CONCURRENCY lookups at once. Each 20 s limit starts when its own get is
                // called.
                val futures = names.map { name -> pool.submit<List<String>> { resolveAll(name) } }
                futures.map { future ->
                    runCatching { future.get(20, java.util.concurrent.TimeUnit.SECONDS) }
                        .getOrDefault(emptyList())
                }
            } finally {
                // shutdownNow interrupts lookups still running after a timeout, and stops the
                // pool's threads from outliving the call.
                pool.shutdownNow()
            }
        }

        /** Order-independent FNV-1a 64 over the list's trimmed addresses
         * and trimmed, lowercased domains, as an unsigned hex string. */
        fun directDigest(list: DirectList): String {
            // Domains are capped like in make, so entries past MAX_DIRECT_DOMAINS never change the
            // digest; addresses are not capped.
            val lines = list.addresses.map { "a:${it.trim()}" } +
                list.domains.take(MAX_DIRECT_DOMAINS).map { "d:${it.trim().lowercase()}" }
            // Sorting makes the digest independent of list order, but duplicates are kept, so a
            // repeated entry changes it.
            val data = lines.sorted().joinToString("\n").toByteArray()
            // FNV-1a 64 offset basis, written as a signed Long literal because the unsigned value
            // does not fit in Long.
            var hash = -0x340d631b7bdddcdbL
            for (byte in data) {
                // The byte is masked to 0..255 so negative bytes don't sign-extend; the multiply
                // overflows and wraps modulo 2^64, as FNV needs.
                hash = (hash xor (byte.toLong() and 0xff)) * 0x100000001b3L
            }
            return java.lang.Long.toUnsignedString(hash, 16)
        }

        /**
         * Resolve a profile + secrets into runnable settings.
         *
         * @param resolve maps the endpoint host to an IPv4 address; the
         *   default accepts only IPv4 literals.
         * @param resolveAll all IPv4 addresses of a name, used for the
         *   direct-list domains.
         * @throws TunnelLaunchException when the profile's tunnel address
         *   does not parse or the endpoint host does not resolve.
         */
        fun make(
            profile: ExitProfile,
            secrets: ExitSecrets,
            directList: DirectList,
            resolve: (host: String) -> String? = { host ->
                IPv4Address.parse(host)?.toString()
            },
            resolveAll: (host: String) -> List<String> = ::resolveAllIPv4,
        ): TunnelSettings {
            val host = profile.endpointHost.trim()
            // A tunnelAddress without a usable prefix (no '/', text, out
            // of 1..32) falls back to a /32 host route.
            val prefix = profile.tunnelAddress.substringAfter('/', "")
                .trim().toIntOrNull()?.takeIf { it in 1..32 } ?: 32
            // The tunnel address is checked before the endpoint lookup, so a bad address fails
            // without network access.
            val clientIp = profile.tunnelIPv4
                ?: throw TunnelLaunchException(
                    tr("Адрес в туннеле не разбирается: «%s»", profile.tunnelAddress),
                )
            val endpointIp = resolve(host)
                ?: throw TunnelLaunchException(
                    tr("Не удалось определить IPv4-адрес сервера «%s». " +
                        "Проверьте сеть или укажите адрес числом.", host),
                )
            // Static entries are normalized through IPv4Network, so unparsable entries are dropped
            // silently and equal networks appear only once.
            val exclude = directList.addresses
                .mapNotNull { IPv4Network.parse(it.trim())?.toString() }
                .distinct()
                .toMutableList()
            // Direct-list domains are resolved now and their public IPv4s
            // are excluded like static CIDRs.
            val directDomains = directList.domains.take(MAX_DIRECT_DOMAINS)
                .map { it.trim().trim('.', '*') }
                .filter { it.isNotEmpty() }
                .distinct()
            // Normalized domain set, kept as directZones.
            val confirmedZones = directDomains.map { it.lowercase() }.distinct().sorted()
            // Each domain is resolved along with its companions, so 3 domains become 6 lookups.
            resolveConcurrently(
                directDomains.flatMap { listOf(it) + COMPANION_LABELS.map { l -> "$l.$it" } },
                resolveAll,
            )
                .forEach { addresses ->
                    addresses.forEach { ip ->
                        IPv4Address.parse(ip)?.let { ipv4 ->
                            val cidr = "${ipv4.toString()}/32"
                            // Only public addresses are excluded, so private answers still go
                            // through the tunnel.
                            val publicIp = DirectZoneLearner.isPublic(ipv4)
                            // The membership check keeps each /32 once, even when several names
                            // share an address.
                            if (publicIp && cidr !in exclude) exclude.add(cidr)
                        }
                    }
                }
            // For example, a masked profile asking for 1420 gets 1360. An unmasked MTU passes
            // through unchanged, and problems() judges its range.
            val mtu = if (profile.mask) minOf(profile.mtu, MASKED_MTU_CEILING) else profile.mtu
            return TunnelSettings(
                name = profile.displayName,
                endpointHost = endpointIp,
                endpointPort = profile.endpointPort,
                serverPublicKey = profile.serverPublicKey.trim(),
                clientPrivateKey = secrets.privateKey.trim(),
                presharedKey = secrets.presharedKey.trim(),
                address = clientIp.toString(),
                prefixLength = prefix,
                dnsServers = profile.dnsAddresses.map { it.toString() },
                mtu = mtu,
                masked = profile.mask,
                excludedRoutes = exclude,
                persistentKeepalive = profile.persistentKeepalive,
                profileId = profile.id,
                directDigest = directDigest(directList),
                directZones = confirmedZones.takeIf { it.isNotEmpty() },
            )
        }
    }
}
