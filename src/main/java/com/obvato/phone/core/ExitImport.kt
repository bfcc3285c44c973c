/*
 * Turns pasted text into a validated exit configuration and then into a draft for review. parse
 * trims the input and picks a reader: text starting with "{" goes to parseJson, text containing an
 * "[interface]" header goes to parseWgQuick, and anything else fails at once. Each reader fills an
 * ExitImport, and parse then runs problems() and throws if any check fails. makeDraft is the later
 * step that turns a parsed import into an ExitDraft, creating the client key only when the import
 * has none.
 */
package com.obvato.phone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Разобранная конфигурация выхода из JSON Контура или из wg-quick.
 * Закрытый ключ клиента здесь может отсутствовать: тогда он
 * создаётся при сборке черновика.
 */
data class ExitImport(
    val endpointHost: String,
    val endpointPort: Int,
    val serverPublicKey: String,
    val clientPrivateKey: String? = null,      // null — сгенерировать при сборке черновика
    val presharedKey: String = "",             // "" — нет
    val address: String = "10.66.66.2",
    val dnsServers: List<String> = listOf("1.1.1.1"),
    val mtu: Int = 1360,
    val masked: Boolean = true,
    val excludedRoutes: List<String> = emptyList(),
    val name: String = "",
) {
    /**
     * Every failure in parse, parseJson and parseWgQuick uses this type, and its message is the
     * user-facing text, which may hold several lines.
     */
    class ParseException(message: String) : Exception(message)

    /**
     * Понятные проблемы по-русски, ключи не показываются. Пусто — годно.
     */
    fun problems(): List<String> {
        /**
         * Runs every check instead of stopping at the first, so one call can report several faults
         * in a fixed order. A null client key, an empty preshared key and empty DNS or route lists
         * pass.
         */
        val problems = mutableListOf<String>()
        if (IPv4Address.parse(endpointHost) == null) {
            problems.add(tr("Адрес VPS должен быть IPv4, например 203.0.113.7"))
        }
        if (endpointPort !in 1..65535) {
            problems.add(tr("Порт VPS: от 1 до 65535"))
        }
        if (!WireGuardKeys.isValid(serverPublicKey)) {
            problems.add(tr("Открытый ключ сервера не разбирается (44 символа base64)"))
        }
        if (clientPrivateKey != null && !WireGuardKeys.isValid(clientPrivateKey)) {
            problems.add(tr("Закрытый ключ клиента не разбирается (44 символа base64)"))
        }
        if (presharedKey.isNotEmpty() && !WireGuardKeys.isValid(presharedKey)) {
            problems.add(tr("Общий ключ не разбирается (44 символа base64)"))
        }
        if (IPv4Address.parse(address) == null) {
            problems.add(tr("Адрес клиента в туннеле должен быть IPv4"))
        }
        for (dns in dnsServers) {
            if (IPv4Address.parse(dns) == null) problems.add(tr("DNS «%s» не IPv4", dns))
        }
        if (mtu !in 1280..1500) problems.add(tr("MTU: от 1280 до 1500"))
        for (route in excludedRoutes) {
            if (IPv4Network.parse(route) == null) {
                problems.add(tr("Маршрут «%s» не CIDR IPv4", route))
            }
        }
        return problems
    }

    /** Собрать черновик на проверку. Без закрытого ключа он берётся из generateKey. */
    fun makeDraft(name: String? = null, generateKey: () -> String): ExitDraft {
        // Адрес без маски считается /32, явная маска сохраняется.
        val cidr = if (address.contains('/')) address else "$address/32"
        val profileCandidate = ExitProfile(
            name = name ?: this.name,
            endpointHost = endpointHost,
            endpointPort = endpointPort,
            serverPublicKey = serverPublicKey,
            tunnelAddress = cidr,
            dnsServers = dnsServers,
            mtu = mtu.coerceIn(1000, 1500),
            mask = masked,
        )
        // generateKey is called only when no client private key was imported, so an existing key
        // is never replaced.
        return ExitDraft(
            profile = profileCandidate,
            privateKey = clientPrivateKey ?: generateKey(),
            presharedKey = presharedKey,
            isNew = true,
            synced = true,
        )
    }

    companion object {
        /**
         * Unknown JSON fields are ignored, so extra keys in the input do not make decoding fail.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Разобрать JSON Контура или конфигурацию wg-quick; при ошибке — ParseException с понятным текстом. */
        @Throws(ParseException::class)
        fun parse(text: String): ExitImport {
            val content = text.trim()
            if (content.isEmpty()) throw ParseException(tr("Пусто: в коде нет текста"))
            // Only the first character after trimming selects JSON. The wg-quick check is a
            // case-insensitive substring test, so "[Interface]" anywhere in the text qualifies.
            val result = if (content.startsWith("{")) {
                parseJson(content)
            } else if (!content.lowercase().contains("[interface]")) {
                throw ParseException(
                    tr("Это не настройки Контура и не конфигурация WireGuard"),
                )
            } else {
                parseWgQuick(content)
            }
            // Импорт с проблемами не возвращается: все они уходят в текст исключения.
            val found = result.problems()
            if (found.isNotEmpty()) {
                throw ParseException(found.joinToString("\n"))
            }
            return result
        }

        @Throws(ParseException::class)
        private fun parseJson(text: String): ExitImport {
            // Any decoding error is folded into the same generic message, so the user never sees
            // serializer details.
            val wire = runCatching { json.decodeFromString<Wire>(text) }.getOrNull()
                ?: throw ParseException(tr("Это не настройки Контура и не конфигурация WireGuard"))
            if (wire.t != "contour-wg") {
                throw ParseException(tr("Это не настройки Контура и не конфигурация WireGuard"))
            }
            // A missing version counts as 1. Any other value, such as 2, is rejected, and the
            // number appears in the message.
            val version = wire.v ?: 1
            if (version != 1) {
                throw ParseException(
                    tr("Версия формата %d не поддерживается этим приложением", version),
                )
            }
            // Fallback values for absent fields. A missing host, port or server key becomes "" or
            // 0, which problems() later rejects, so absent required fields show up as validation
            // messages.
            val empty = ExitImport(
                endpointHost = "",
                endpointPort = 0,
                serverPublicKey = "",
                clientPrivateKey = null,
                presharedKey = "",
                address = "10.66.66.2",
                dnsServers = listOf("1.1.1.1"),
                mtu = 1360,
                masked = true,
                excludedRoutes = emptyList(),
                name = "",
            )
            return ExitImport(
                endpointHost = wire.host ?: empty.endpointHost,
                endpointPort = wire.port ?: empty.endpointPort,
                serverPublicKey = wire.serverKey ?: empty.serverPublicKey,
                clientPrivateKey = wire.clientKey?.ifEmpty { null },
                presharedKey = wire.psk ?: empty.presharedKey,
                address = wire.address ?: empty.address,
                dnsServers = wire.dns ?: empty.dnsServers,
                mtu = wire.mtu ?: empty.mtu,
                masked = wire.masked ?: empty.masked,
                excludedRoutes = wire.excluded ?: empty.excludedRoutes,
                name = wire.name ?: empty.name,
            )
        }

        @Throws(ParseException::class)
        private fun parseWgQuick(text: String): ExitImport {
            // Maps each lowercased section name to its key/value pairs. Lines that come before any
            // header are stored under the name "".
            val sections = mutableMapOf<String, MutableMap<String, String>>()
            var currentName = ""
            for (rawLine in text.lines()) {
                // Drops everything after '#' on every line, including trailing comments.
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    currentName = line.drop(1).dropLast(1).lowercase()
                    continue
                }
                val eq = line.indexOf('=')
                if (eq < 0) continue
                val key = line.substring(0, eq).trim().lowercase()
                val value = line.substring(eq + 1).trim()
                // putIfAbsent keeps the first value seen. If there are several [Peer] sections,
                // they merge into one "peer" map, and the first peer's keys win.
                sections.getOrPut(currentName) { mutableMapOf() }
                    .putIfAbsent(key, value)
            }
            val iface = sections["interface"] ?: emptyMap()
            val peer = sections["peer"] ?: emptyMap()
            // Both sections must hold at least one key/value pair; an empty [Interface] or a
            // missing [Peer] is rejected.
            if (iface.isEmpty() || peer.isEmpty()) {
                throw ParseException(
                    tr("Это не настройки Контура и не конфигурация WireGuard"),
                )
            }

            val endpoint = peer["endpoint"] ?: ""
            val colon = endpoint.lastIndexOf(':')
            val host = if (colon >= 0) endpoint.substring(0, colon) else endpoint
            val portTail = if (colon >= 0) endpoint.substring(colon + 1) else ""

            fun list(value: String?) =
                (value ?: "").split(',', ' ').filter { it.isNotEmpty() }

            // Берётся первый IPv4-адрес без маски; адреса IPv6 пропускаются.
            val address = list(iface["address"])
                .firstOrNull { ':' !in it }?.substringBefore('/') ?: ""
            // Entries that are not IPv4 are dropped without an error. In the JSON path, problems()
            // would report them instead.
            val dnsList = list(iface["dns"]).filter { IPv4Address.parse(it) != null }

            // wg-quick input always gets masked = false, no excluded routes and an empty name. An
            // MTU that is missing or not numeric falls back to 1360. A missing PrivateKey stays
            // null, so makeDraft will generate one.
            return ExitImport(
                endpointHost = host,
                endpointPort = portTail.toIntOrNull() ?: 0,
                serverPublicKey = peer["publickey"] ?: "",
                clientPrivateKey = iface["privatekey"],
                presharedKey = peer["presharedkey"] ?: "",
                address = address,
                dnsServers = dnsList,
                mtu = iface["mtu"]?.toIntOrNull() ?: 1360,
                masked = false,
                excludedRoutes = emptyList(),
                name = "",
            )
        }
    }

    /**
     * Mirrors the JSON field names. Every field is nullable with a null default, so any subset of
     * fields decodes, and parseJson fills in the gaps.
     */
    @Serializable
    private class Wire(
        val t: String? = null,
        val v: Int? = null,
        val host: String? = null,
        val port: Int? = null,
        val serverKey: String? = null,
        val clientKey: String? = null,
        val psk: String? = null,
        val address: String? = null,
        val dns: List<String>? = null,
        val mtu: Int? = null,
        val masked: Boolean? = null,
        val excluded: List<String>? = null,
        val name: String? = null,
    )
}
