/*
 * Turns a user-edited VPN profile into a canonical stored form and checks it field by field,
 * producing a list of messages each bound to a form field. normalized() only rewrites text and
 * never rejects anything. validate() adds issues to one list, so every problem in the form is
 * reported at once rather than only the first. Address and domain entries are checked against
 * earlier entries in the same list, against the profile's own server, and against the other
 * profiles and exits in the configuration. validate() trims the values it checks itself, but
 * certificate entries pass only if they already match their normalized form, so they must be
 * normalized before validating.
 */
package com.obvato.phone.core

/**
 * Validation and normalization of [InternalProfile]s. Every problem found is reported as a
 * [ProfileIssue] bound to the field it concerns.
 */
object ProfileValidator {

    /** Byte limits past which openfortivpn truncates the value. */
    const val MAX_USERNAME_BYTES = 64
    const val MAX_PASSWORD_BYTES = 256
    const val MAX_REALM_BYTES = 63

    /**
     * Canonical form for persistence. The host is only trimmed and lowercased. Addresses and
     * domains are trimmed, empty entries dropped, and entries that parse are canonicalized;
     * certificate fingerprints are normalized and deduplicated.
     */
    fun normalized(profile: InternalProfile): InternalProfile {
        val host = profile.host.trim().lowercase()
        val addresses = profile.addresses
            .map(String::trim)
            .filter(String::isNotEmpty)
            .map { raw -> IPv4Network.parse(raw)?.toString() ?: raw }
        val domains = profile.domains
            .map(String::trim)
            .filter(String::isNotEmpty)
            .map { raw -> DomainName.parseUserInput(raw)?.value ?: raw }
        return profile.copy(
            name = profile.name.trim(),
            host = host,
            username = profile.username.trim(),
            realm = profile.realm.trim(),
            trustedCertificates = profile.trustedCertificates
                .map { CertificateFingerprint.normalized(it) ?: it.trim() }
                .filter(String::isNotEmpty)
                .distinct(),
            addresses = addresses,
            domains = domains,
            dnsServer = profile.dnsServer.trim(),
            tcpProbeAddress = profile.tcpProbeAddress.trim(),
        )
    }

    /**
     * Returns an empty list when the profile is acceptable. Issues are ordered by field: name,
     * host, port, username, password, realm, certificates, DNS, then addresses and domains.
     */
    fun validate(
        profile: InternalProfile,
        password: String,
        configuration: ContourConfiguration,
        // When set, an empty password is accepted because one is already stored.
        hasStoredPassword: Boolean = false,
    ): List<ProfileIssue> {
        val issues = mutableListOf<ProfileIssue>()

        val name = profile.name.trim()
        when {
            name.isEmpty() -> issues += ProfileIssue(ProfileField.NAME, tr("Укажите название"))
            // Names are compared case-insensitively against every other profile (the profile
            // itself is skipped by id) and against every exit; for example "Office" clashes with
            // an existing "office".
            configuration.profiles.any {
                it.id != profile.id && it.displayName.lowercase() == name.lowercase()
            } || configuration.exits.any {
                it.displayName.lowercase() == name.lowercase()
            } -> issues += ProfileIssue(ProfileField.NAME, tr("Такое название уже есть"))
        }

        // The host is either an IPv4 address (checked as such) or a domain name.
        val hostText = profile.host.trim()
        // Also passed to validateAddresses so the profile's own networks can be checked against
        // its gateway; it stays null when the host is a domain name or is empty.
        val hostV4 = IPv4Address.parse(hostText)
        when {
            hostText.isEmpty() ->
                issues += ProfileIssue(ProfileField.HOST, tr("Укажите адрес шлюза FortiGate"))
            // The IPv4 branch comes before the domain check, so a literal address is never run
            // through DomainName.parse.
            hostV4 != null -> {
                if (hostV4.isLoopback || hostV4.isUnspecified || hostV4.isMulticast || hostV4.isBroadcast) {
                    issues += ProfileIssue(ProfileField.HOST, tr("Этот адрес не может быть сервером"))
                }
            }
            DomainName.parse(hostText) == null ->
                issues += ProfileIssue(ProfileField.HOST, tr("Нужен IPv4-адрес или имя сервера"))
        }

        if (profile.port !in 1..65535) {
            issues += ProfileIssue(ProfileField.PORT, tr("Порт от 1 до 65535"))
        }

        val username = profile.username.trim()
        if (username.isEmpty()) {
            issues += ProfileIssue(ProfileField.USERNAME, tr("Укажите логин"))
        } else {
            credentialProblem(username, tr("Логин"), MAX_USERNAME_BYTES)
                ?.let { issues += ProfileIssue(ProfileField.USERNAME, it) }
        }

        when {
            // The password is not trimmed, so spaces count as content. With a stored password and
            // an empty field, no password check runs at all.
            password.isEmpty() && !hasStoredPassword ->
                issues += ProfileIssue(ProfileField.PASSWORD, tr("Укажите пароль"))
            password.isNotEmpty() ->
                credentialProblem(password, tr("Пароль"), MAX_PASSWORD_BYTES)
                    ?.let { issues += ProfileIssue(ProfileField.PASSWORD, it) }
        }

        // The realm is optional and is checked untrimmed: an empty realm passes, and surrounding
        // spaces count toward the byte limit.
        credentialProblem(profile.realm, tr("Область"), MAX_REALM_BYTES)
            ?.let { issues += ProfileIssue(ProfileField.REALM, it) }

        // Only the first bad fingerprint is reported, shown by its first 24 characters. An entry
        // that normalizes to different text, or does not normalize at all, counts as bad.
        profile.trustedCertificates.firstOrNull {
            CertificateFingerprint.normalized(it) != it
        }?.let {
            issues += ProfileIssue(
                ProfileField.TRUSTED_CERTIFICATES,
                tr("«%s…» — не отпечаток SHA-256 (64 шестнадцатеричные цифры, можно через двоеточие)", it.take(24)),
            )
        }

        val dns = profile.dnsServer.trim()
        // An empty DNS field is allowed; any other value must be a bare IPv4 address.
        if (dns.isNotEmpty() && IPv4Address.parse(dns) == null) {
            issues += ProfileIssue(ProfileField.DNS_SERVER, tr("DNS — это IPv4-адрес, например 10.0.0.1"))
        }

        issues += validateAddresses(profile, configuration, hostV4)
        issues += validateDomains(profile, configuration)
        return issues
    }

    private fun validateAddresses(
        profile: InternalProfile,
        configuration: ContourConfiguration,
        ownEndpoint: IPv4Address?,
    ): List<ProfileIssue> {
        val issues = mutableListOf<ProfileIssue>()
        // Holds the networks that passed the local checks; each later entry is compared against it
        // for duplicates and overlaps.
        val accepted = mutableListOf<IPv4Network>()
        val others = configuration.profiles.filter { it.id != profile.id }

        fun error(message: String) {
            issues += ProfileIssue(ProfileField.ADDRESSES, message)
        }

        for (raw in profile.addresses) {
            val text = raw.trim()
            if (text.isEmpty()) continue
            val network = IPv4Network.parse(text)
            if (network == null) {
                // When the text does not parse, a suggested network is preferred. Otherwise, text
                // that reads as a domain and has no slash is sent to the domain list, and anything
                // else gets the generic message.
                val suggestion = IPv4Network.canonicalSuggestion(text)
                when {
                    suggestion != null ->
                        error(tr("Сеть указана адресом хоста. Имелось в виду %s?", suggestion))
                    DomainName.parseUserInput(text) != null && !text.contains('/') ->
                        error(tr("«%s» — это домен, добавьте его в список доменов", text))
                    else ->
                        error(tr("«%s» — не IPv4-адрес и не сеть", text))
                }
                continue
            }
            if (network.prefixLength < 8) {
                error(
                    tr(
                        "Слишком широкая сеть: нужна маска /%s или уже",
                        8,
                    ),
                )
                continue
            }
            val first = network.address
            // Only the network's address is tested against the special ranges.
            if (first.isLoopback || first.isMulticast || first.isUnspecified || first.isBroadcast || first.isLinkLocal) {
                error(tr("%s нельзя направить в туннель", network))
                continue
            }
            // Exact repeats are caught before the overlap test, which would also match them, so a
            // repeat gets its own message.
            if (network in accepted) {
                error(tr("%s указан дважды", network))
                continue
            }
            val overlapping = accepted.firstOrNull { it.overlaps(network) }
            if (overlapping != null) {
                error(tr("%s пересекается с %s в этом же списке", network, overlapping))
                continue
            }
            // The network is accepted before the server, exit and other-profile checks, so an
            // entry rejected below still counts in the duplicate and overlap checks for later
            // entries.
            accepted.add(network)

            // Only an IPv4 host is checked here; a host given as a name is not resolved.
            if (ownEndpoint != null && network.contains(ownEndpoint)) {
                error(
                    tr(
                        "Это адрес сервера этого подключения: его трафик идёт мимо туннеля",
                    ),
                )
                continue
            }

            // The network must not contain the endpoint of an exit server.
            val exitInside = configuration.exits.firstOrNull { exit ->
                IPv4Address.parse(exit.endpointHost.trim())?.let(network::contains) == true
            }
            if (exitInside != null) {
                error("$network — ${tr("адрес сервера выхода «%s»", exitInside.displayName)}")
                continue
            }

            // Pairs every network of every other profile with its owner and takes the first one
            // that overlaps, so at most one conflict is reported per entry. An identical network
            // gets the "already taken" message; any other overlap names both networks.
            val conflict = others
                .flatMap { other -> other.networks.map { other to it } }
                .firstOrNull { (_, other) -> other.overlaps(network) }
            conflict?.let { (other, existing) ->
                error(
                    if (existing == network) {
                        tr("%s уже занят подключением «%s»", network, other.displayName)
                    } else {
                        tr(
                            "%s пересекается с %s, а эта сеть уже занята подключением «%s»",
                            network,
                            existing,
                            other.displayName,
                        )
                    },
                )
            }
        }
        return issues
    }

    private fun validateDomains(
        profile: InternalProfile,
        configuration: ContourConfiguration,
    ): List<ProfileIssue> {
        val issues = mutableListOf<ProfileIssue>()
        // add() returns false for a domain already seen, which is how repeats are detected below.
        val accepted = linkedSetOf<DomainName>()
        val ownHost = DomainName.parse(profile.host.trim())

        fun error(message: String) {
            issues += ProfileIssue(ProfileField.DOMAINS, message)
        }

        for (raw in profile.domains) {
            val text = raw.trim()
            if (text.isEmpty()) continue
            if (IPv4Network.parse(text) != null) {
                error(tr("«%s» — это IP, добавьте его в список адресов", text))
                continue
            }
            val domain = DomainName.parseUserInput(text)
            if (domain == null) {
                error(tr("«%s» — не доменное имя", text))
                continue
            }
            // The domain is recorded before the server and other-profile checks, so a rejected
            // entry still counts for later repeats.
            if (!accepted.add(domain)) {
                error(tr("%s указан дважды", domain))
                continue
            }
            // Only exact equality with the profile's own host is flagged; a subdomain of the host
            // is not.
            if (ownHost != null && ownHost == domain) {
                error(
                    tr(
                        "Это имя сервера этого подключения: его трафик идёт мимо туннеля",
                    ),
                )
                continue
            }
            // Only other profiles are searched, by membership in their domainNames; exits are not
            // checked for domains.
            val conflict = configuration.profiles.firstOrNull {
                it.id != profile.id && domain in it.domainNames
            }
            conflict?.let {
                error(
                    tr(
                        "%s уже занят подключением «%s»",
                        domain,
                        it.displayName,
                    ),
                )
            }
        }
        return issues
    }

    /**
     * Rejects values with control characters and values longer than [maxBytes] in UTF-8.
     */
    private fun credentialProblem(value: String, what: String, maxBytes: Int): String? {
        // This covers characters such as line feed, tab, NUL and the C1 range.
        if (value.any(Char::isISOControl)) {
            return tr(
                "%s не может содержать перевод строки или управляющие символы",
                what,
            )
        }
        // Length is counted in UTF-8 bytes, not characters. For example, a 40-letter Cyrillic
        // login takes 80 bytes and exceeds the 64-byte username limit.
        return if (value.toByteArray(Charsets.UTF_8).size > maxBytes) {
            tr("%s длиннее %s байт: openfortivpn его обрежет", what, maxBytes)
        } else {
            null
        }
    }
}
