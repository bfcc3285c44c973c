/*
 * Holds one internal connection profile as serializable data, where every field has a default so a
 * partial JSON object still decodes, and recomputes its display and network views from the raw
 * strings on each read. The helper above keeps the messages of issues whose field is among those
 * given.
 */
package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Messages of the issues scoped to the given fields, in list order. */
internal fun List<ProfileIssue>.messages(vararg fields: ProfileField): List<String> = filter { it.field in fields }.map { it.message }

/**
 * While false, viaExit and singleDevice are left out of the encoded output.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InternalProfile(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val host: String = "",
    val port: Int = DEFAULT_PORT,
    val username: String = "",
    val realm: String = "",
    val trustedCertificates: List<String> = emptyList(),
    val addresses: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val dnsServer: String = "",
    val checkOverrides: JsonElement? = null,
    val tcpProbeAddress: String = "",
    val tcpProbePort: Int = DEFAULT_TCP_PROBE_PORT,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val viaExit: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val singleDevice: Boolean = false,
) {
    /**
     * Uses the trimmed name, else the host, else the translated placeholder; for example, name "
     * " with an empty host gives the placeholder.
     */
    val displayName: String
        get() = name.trim().ifEmpty { if (host.isEmpty()) tr("Без названия") else host }

    val networks: List<IPv4Network>
        get() = addresses.mapNotNull { IPv4Network.parse(it.trim()) }

    /**
     * Unlike addresses, entries are not trimmed here; any entry that DomainName.parse maps to null
     * is dropped.
     */
    val domainNames: List<DomainName>
        get() = domains.mapNotNull(DomainName::parse)

    companion object {
        const val DEFAULT_PORT: Int = 443
        const val DEFAULT_TCP_PROBE_PORT: Int = 3389
    }
}
