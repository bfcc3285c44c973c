package com.obvato.phone.core

/**
 * Builds the server setup script for an exit and reads the marker lines
 * the script prints back into the draft.
 */
object VpsScript {

    fun keyProblem(clientPublicKey: String, presharedKey: String): String? {
        if (!WireGuardKeys.isCanonical(clientPublicKey.trim())) {
            return tr("Ключа клиента нет или он не разбирается.")
        }
        if (presharedKey.trim().isNotEmpty() && !WireGuardKeys.isCanonical(presharedKey.trim())) {
            return tr("Общий ключ — 44 символа base64 или пусто")
        }
        return null
    }

    /**
     * Fills the bundled template with this exit's values: the port, the
     * desired mask, the force flag, both keys, the tunnel addresses and the
     * bundled helper programs. Throws if a key does not parse.
     */
    fun render(exit: ExitProfile, clientPublicKey: String, presharedKey: String, assets: VpsScriptAssets): String {
        keyProblem(clientPublicKey, presharedKey)?.let { throw IllegalArgumentException(it) }
        val client = clientPublicKey.trim()
        val preshared = presharedKey.trim()
        // Falls back to 10.66.66.2 when the profile has no tunnel address
        val address = exit.tunnelIPv4?.value ?: IPv4Address(172114434L).value
        val subnet = address and 0xffffff00L
        val server = subnet or 1L

        val exitName = exit.displayName.replace("\n", " ")
        val maskWord = if (exit.mask) tr("") else tr("")
        val switches = exit.scriptSwitchesServer
        val header = listOf(
            tr("# Сервер выхода для Контура: «%s».", exitName),
            tr("# Запускать от root на Ubuntu 24.04 LTS или Debian 12."),
            tr("# Повторный запуск дописывает этот телефон и не удаляет остальные peer."),
            tr("# Адрес этого телефона в туннеле скрипт выбирает сам: свободный в подсети сервера."),
            if (switches)
                tr("# Маскировка WireGuard: %s. Запуск переводит сервер в этот режим: остальные устройства на нём перестанут подключаться, пока не переключатся и они.", maskWord)
            else
                tr("# Если сервер уже настроен, скрипт не меняет его режим маскировки и порт (запрошены: маскировка %s, порт %s); настоящие значения он напечатает в конце.", maskWord, exit.endpointPort),
        ).joinToString("\n")

        val replacements = mapOf(
            "HEADER" to header,
            "PORT" to exit.endpointPort.toString(),
            "WG_PORT" to "51821",
            "MASK" to if (exit.mask) "1" else "0",
            "FORCE" to if (switches) "1" else "0",
            "MASK_ON_WORD" to tr(""),
            "MASK_OFF_WORD" to tr(""),
            "" to client,
            "CLIENT_ADDRESS" to IPv4Address(address).toString(),
            "" to preshared,
            "MASK_WORD" to maskWord,
            "SUBNET" to IPv4Address(subnet).toString(),
            "SERVER_ADDRESS" to IPv4Address(server).toString(),
            "PEER_PROGRAM" to assets.peerProgram.trimEnd(),
            "NO_FREE_ADDRESS" to tr(
                "В подсети туннеля нет свободных адресов. Удалите ненужные peer из /etc/wireguard/wg0.conf и запустите скрипт ещё раз."
            ),
            "MASK_PROGRAM" to assets.maskProgram.trimEnd(),
            "KEY_LABEL" to tr("Публичный ключ сервера (вставьте в Контур):"),
            "TUNNEL_LABEL" to tr("Адрес этого телефона в туннеле (впишите в Контур, если он не подставился сам):"),
            "ADDRESS_LABEL" to tr(""),
            "MASK_LABEL" to tr("Маскировка WireGuard на сервере:"),
            "PORT_LABEL" to tr("Порт сервера:"),
        )
        // Single-pass substitution: inserted values are never scanned again; unknown placeholders stay as they are
        return Regex("").replace(assets.template.trimEnd()) { match ->
            replacements[match.groupValues[1]] ?: match.value
        }
    }

    /**
     * The step the script last announced; [Stage.CONNECT] if the output has
     * no known stage marker but is not blank, and null for blank output.
     */
    fun stage(output: String): Stage? {
        var latest: Stage? = null
        output.lines().forEach { line ->
            val raw = value("CONTOUR_STAGE=", line) ?: return@forEach
            Stage.entries.firstOrNull { it.raw == raw }?.let { latest = it }
        }
        // Output without any stage marker counts as still connecting.
        return latest ?: if (output.isNotBlank()) Stage.CONNECT else null
    }

    data class Result(
        val tunnelAddress: String? = null,
        val serverPublicKey: String? = null,
        val mask: Boolean? = null,
        val port: Int? = null,
    )

    enum class Stage(val raw: String) {
        CONNECT("connect"),
        PACKAGES("packages"),
        PEER("peer"),
        NETWORK("network"),
        SERVICE("service"),
        DONE("done");

        val title: String
            get() = when (this) {
                CONNECT -> tr("Подключение по SSH")
                PACKAGES -> tr("Пакеты WireGuard и маскировки")
                PEER -> tr("Ключ сервера и адрес этого телефона")
                NETWORK -> tr("Маршрутизация и файервол")
                SERVICE -> tr("Запуск WireGuard и маскировки")
                DONE -> tr("")
            }
    }

    fun parse(output: String): Result {
        var address: String? = null
        var key: String? = null
        var mask: Boolean? = null
        var port: Int? = null
        output.lines().forEach { line ->
            value("CONTOUR_TUNNEL_ADDRESS=", line)?.let { candidate ->
                val parts = candidate.split("/")
                if (parts.size == 2 && parts[1] == "32" && IPv4Address.parse(parts[0]) != null) address = candidate
            }
            value("CONTOUR_SERVER_PUBLIC_KEY=", line)?.let { if (WireGuardKeys.isValid(it)) key = it }
            value("CONTOUR_MASK=", line)?.let { if (it == "" || it == "off") mask = it == "" }
            value("CONTOUR_PORT=", line)?.toIntOrNull()?.let { if (it in 1..65535) port = it }
        }
        return Result(address, key, mask, port)
    }

    /** Trimmed text after the last occurrence of [marker] in [line]; null if absent or empty. */
    private fun value(marker: String, line: String): String? {
        val at = line.lastIndexOf(marker)
        if (at < 0) return null
        return line.substring(at + marker.length).trim().ifEmpty { null }
    }

    /**
     * Applies the parsed lines onto the draft.
     *
     * [scriptHost] is the address the script was run against. The tunnel
     * address is taken always; the server key, mask and port only after a
     * successful run, and only for the host the script was run against.
     */
    fun apply(draft: ExitDraft, result: Result, scriptHost: String, succeeded: Boolean): ExitDraft {
        var profile = draft.profile

        // Taken even when the run did not succeed.
        result.tunnelAddress?.let { announced ->
            val announcedAddress = IPv4Address.parse(announced.substringBefore('/'))
            if (announcedAddress != null && announcedAddress != profile.tunnelIPv4) {
                profile = profile.copy(tunnelAddress = announced)
            }
        }
        if (!succeeded) return draft.copy(profile = profile)

        val host = scriptHost.trim()
        // An empty host is filled in with the one the script ran against.
        when {
            profile.endpointHost.isBlank() && host.isNotEmpty() ->
                profile = profile.copy(endpointHost = host)
        }
        // The key replaces an existing one only when the profile points at the same host.
        result.serverPublicKey?.let { announced ->
            val current = profile.serverPublicKey.trim()
            val sameServer = profile.endpointHost.trim().equals(host, ignoreCase = true)
            if (current != announced && (current.isEmpty() || sameServer)) {
                profile = profile.copy(serverPublicKey = announced)
            }
        }
        val sameServer = profile.endpointHost.trim().equals(host, ignoreCase = true)

        result.mask?.let { announced ->
            // What the script reported for the server is always recorded.
            if (profile.vpsMask != announced) profile = profile.copy(vpsMask = announced)
            // The profile's own mask follows only for the same host.
            if (sameServer && profile.mask != announced) profile = profile.copy(mask = announced)
        }
        // The reported port is adopted only for the same host.
        result.port?.let { announced ->
            if (sameServer && profile.endpointPort != announced) profile = profile.copy(endpointPort = announced)
        }
        return draft.copy(profile = profile)
    }

    /** What one application of the transcript changed. */
    data class Changes(
        val addressChanged:  Boolean,
        val serverKeyChanged: Boolean,
        val portAdopted:     Boolean,
        val maskAdopted:     Boolean,
    ) {
        companion object {
            fun between(before: ExitDraft, after: ExitDraft): Changes = Changes(
                addressChanged  = after.profile.tunnelAddress   != before.profile.tunnelAddress,
                serverKeyChanged = after.profile.serverPublicKey != before.profile.serverPublicKey,
                portAdopted     = after.profile.endpointPort    != before.profile.endpointPort,
                maskAdopted     = after.profile.mask            != before.profile.mask,
            )
        }
    }
}
