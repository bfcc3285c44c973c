/*
 * Gathers everything needed to bring up a tunnel, either field by field or from a stored
 * InternalProfile plus a separately supplied password. problems() checks the fields and returns
 * one message per issue found. pinnedFingerprints converts the trusted certificate entries to
 * bytes and silently drops any it cannot parse, so problems() is where bad entries get reported.
 * dnsServers puts the user's DNS server ahead of the list the gateway supplies.
 */
package com.obvato.phone.core

import java.util.UUID

/**
 * Всё, что нужно, чтобы поднять туннель.
 */
data class InternalTunnelConfiguration(
    val profileId: UUID,
    val name: String = "",
    val host: String,
    val port: Int = InternalProfile.DEFAULT_PORT,
    val username: String,
    val password: String = "",
    val realm: String = "",
    /** SHA-256-отпечатки серверного сертификата. */
    val trustedCertificates: List<String> = emptyList(),
    val includedRoutes: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    /** Пустым — DNS по сети шлюза. */
    val dnsServer: String = "",
    val viaExit: Boolean = false,
    val singleDevice: Boolean = false,
) {
    /**
     * Собирается из хранимого [profile] и [password].
     */
    constructor(profile: InternalProfile, password: String) : this(
        profileId = profile.id,
        name = profile.displayName,
        host = profile.host,
        port = profile.port,
        username = profile.username,
        password = password,
        realm = profile.realm,
        trustedCertificates = profile.trustedCertificates,
        includedRoutes = profile.addresses,
        domains = profile.domains,
        dnsServer = profile.dnsServer,
        viaExit = profile.viaExit,
        singleDevice = profile.singleDevice,
    )

    /**
     * Всё, что помешает подключению.
     */
    fun problems(): List<String> {
        // Every problem is collected rather than stopping at the first, so the caller can show
        // them all at once.
        val problems = mutableListOf<String>()

        // isBlank also rejects a host made only of spaces, such as "  ".
        if (host.isBlank()) {
            problems += tr("Не задан адрес шлюза")
        }
        // Both 0 and 65536 fail this range check.
        if (port !in 1..65_535) {
            problems += tr("Порт шлюза: от 1 до 65535")
        }
        // Only an empty string fails here, so a username made of spaces passes.
        if (username.isEmpty()) {
            problems += tr("Не задано имя пользователя")
        }
        if (password.isEmpty()) {
            problems += tr("Не задан пароль")
        }
        // Each entry that CertificateFingerprint.normalized rejects gets its own message naming
        // that entry.
        trustedCertificates.forEach { entry ->
            if (CertificateFingerprint.normalized(entry) == null) {
                problems += tr(
                    "Отпечаток «%s» не SHA-256 (64 шестнадцатеричные цифры)",
                    entry
                )
            }
        }
        // A single unparsable route among valid ones still adds a message for that entry.
        includedRoutes.forEach { entry ->
            if (IPv4Network.parse(entry) == null) {
                problems += tr(
                    "Маршрут «%s» не IPv4-адрес и не CIDR",
                    entry
                )
            }
        }
        // This is checked on its own because an empty list passes the loop above with no messages.
        if (includedRoutes.isEmpty()) {
            problems += tr("Не задано ни одного адреса или сети для туннеля")
        }
        // An empty dnsServer is allowed, and dnsServers then falls back to the gateway's list.
        if (dnsServer.isNotEmpty() && IPv4Address.parse(dnsServer) == null) {
            problems += tr("DNS «%s» не IPv4", dnsServer)
        }

        // An empty list means none of these checks failed.
        return problems
    }

    /** Байты отпечатков; записи, которые не разбираются, пропускаются. */
    val pinnedFingerprints: List<ByteArray>
        get() = trustedCertificates.mapNotNull(CertificateFingerprint::bytes)

    /**
     * Заданный пользователем DNS, иначе — тот, что дал шлюз.
     */
    fun dnsServers(fromGateway: List<String>): List<String> =
        if (dnsServer.isNotEmpty()) listOf(dnsServer) else fromGateway
}
