package com.obvato.phone.forti

/**
 * querySystemDns may return null instead of a response.
 */
interface TunnelPlatform {
    /** Поднимает тоннель по параметрам [spec]. */
    suspend fun establish(spec: TunnelSpec): TunnelDevice

    /** Передаёт сырой DNS-запрос системному резолверу. */
    suspend fun querySystemDns(query: ByteArray): ByteArray?
}
