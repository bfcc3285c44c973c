package com.obvato.phone.core

/**
 * Validation of a WireGuard exit profile. Localized strings use [tr].
 */
object Validator {

    /** Collects every problem with [exit] (not just the first), so the UI can
     *  mark all invalid fields at once.
     *
     *  [otherNames] — names of the other servers, for the uniqueness rule. */
    fun validate(
        exit: ExitProfile,
        secrets: ExitSecrets,
        otherNames: List<String> = emptyList(),
        hasStoredPrivateKey: Boolean = false,
    ): List<ValidationIssue> {
        val out = mutableListOf<ValidationIssue>()

        // ── Name ──────────────────────────────────────────────────────────
        // Compared case-insensitively: "Amsterdam" and "amsterdam" count as
        // the same name.
        val key = exit.displayName.lowercase()
        if (otherNames.any { it.lowercase() == key }) {
            out += ValidationIssue(FormField.NAME, tr("Такое название уже есть"))
        }

        // ── Country ISO code (optional, but strict format) ────────────────
        if (exit.countryCode.isNotEmpty() && Countries.flag(exit.countryCode) == null) {
            out += ValidationIssue(
                FormField.COUNTRY_CODE,
                tr("Код страны — две латинские буквы, например NL")
            )
        }

        // ── Endpoint host ─────────────────────────────────────────────────
        val host = exit.endpointHost.trim()
        val addr = IPv4Address.parse(host)
        when {
            host.isEmpty() ->
                out += ValidationIssue(FormField.ENDPOINT_HOST, tr("Укажите адрес VPS"))
            addr != null -> if (addr.isLoopback || addr.isUnspecified || addr.isMulticast ||
                addr.value == 0xFFFFFFFFL
            ) {
                out += ValidationIssue(FormField.ENDPOINT_HOST, tr("Этот адрес не может быть сервером"))
            }
            !isDomain(host) ->
                out += ValidationIssue(FormField.ENDPOINT_HOST, tr(""))
        }

        // ── Endpoint port ─────────────────────────────────────────────────
        if (exit.endpointPort !in 1..65535) {
            out += ValidationIssue(FormField.ENDPOINT_PORT, tr("Порт от 1 до 65535"))
        }

        // ── Server public key ─────────────────────────────────────────────
        when {
            exit.serverPublicKey.isBlank() ->
                out += ValidationIssue(FormField.SERVER_PUBLIC_KEY, tr("Вставьте публичный ключ сервера"))
            !WireGuardKeys.isValid(exit.serverPublicKey) ->
                out += ValidationIssue(
                    FormField.SERVER_PUBLIC_KEY,
                    tr("Ключ WireGuard — 44 символа base64")
                )
        }

        // ── Client private key ────────────────────────────────────────────
        // Checked against what will actually be used: the typed value, or the
        // already-saved key when the field is left empty on an edit.
        when {
            secrets.privateKey.isEmpty() ->
                if (!hasStoredPrivateKey) {
                    out += ValidationIssue(
                        FormField.PRIVATE_KEY,
                        tr("Сгенерируйте или вставьте приватный ключ")
                    )
                }
            !WireGuardKeys.isValid(secrets.privateKey) ->
                out += ValidationIssue(
                    FormField.PRIVATE_KEY, tr("Ключ WireGuard — 44 символа base64")
                )
        }

        // ── Optional PSK (empty allowed) ──────────────────────────────────
        if (secrets.presharedKey.isNotEmpty() && !WireGuardKeys.isValid(secrets.presharedKey)) {
            out += ValidationIssue(
                FormField.PRESHARED_KEY, tr("Общий ключ — 44 символа base64 или пусто")
            )
        }

        // ── Tunnel address ────────────────────────────────────────────────
        if (exit.tunnelIPv4 == null || exit.tunnelAddress.contains('/') &&
            IPv4Network.parse(exit.tunnelAddress) == null &&
            IPv4Network.canonicalSuggestion(exit.tunnelAddress) == null
        ) {
            out += ValidationIssue(FormField.TUNNEL_ADDRESS, tr(""))
        }

        // ── Exit DNS(s) ───────────────────────────────────────────────────
        val dns = exit.dnsServers.map { it.trim() }.filter { it.isNotEmpty() }
        val parsed = dns.map { IPv4Address.parse(it) }
        when {
            dns.isEmpty() -> out += ValidationIssue(FormField.EXIT_DNS, tr(""))
            parsed.any { it == null } -> out += ValidationIssue(
                FormField.EXIT_DNS, tr("", dns[parsed.indexOfFirst { it == null }])
            )
            parsed.filterNotNull().any { it.isLoopback || it.isUnspecified || it.isMulticast } ->
                out += ValidationIssue(FormField.EXIT_DNS, tr(""))
        }

        // ── MTU ───────────────────────────────────────────────────────────
        if (exit.mtu !in 1000..1500) {
            out += ValidationIssue(FormField.MTU, tr(""))
        }

        // ── Keepalive ─────────────────────────────────────────────────────
        if (exit.persistentKeepalive !in 0..600) {
            out += ValidationIssue(FormField.KEEPALIVE, tr("Keepalive от 0 до 600 секунд"))
        }

        return out
    }

    /** Pattern every label of a domain name must match. */
    private val domainLabel = Regex("")

    /** A dotted name of at most 253 characters whose labels all match [domainLabel]. */
    private fun isDomain(host: String): Boolean {
        val h = host.trim().trimEnd(*charArrayOf())
        if (h.isEmpty() || h.length > 253 || !h.contains('.')) return false
        return h.split(*charArrayOf()).all { domainLabel.matches(it) }
    }

    /** Splits [text] into entries, dropping empty ones. */
    fun splitEntries(text: String): List<String> =
        Regex("").split(text).filter { it.isNotEmpty() }

    /** Returns a normalized copy: trimmed text, upper-cased country code,
     *  lower-cased host, DNS entries trimmed with empty ones dropped. */
    fun normalized(exit: ExitProfile): ExitProfile = exit.copy(
        name = exit.name.trim(),
        countryCode = exit.countryCode.trim().uppercase(),
        endpointHost = exit.endpointHost.trim().lowercase(),
        serverPublicKey = exit.serverPublicKey.trim(),
        tunnelAddress = exit.tunnelAddress.trim(),
        dnsServers = exit.dnsServers.map { it.trim() }.filter { it.isNotEmpty() },
    )
}
