/*
 * Declares suspending calls to the license server, each returning a TokenReply; every call except
 * register also passes a device string.
 */
package com.obvato.phone.core

/**
 * Обмен запросами с лицензионным сервером.
 */
interface LicenseTransport {
    suspend fun register(request: LicenseApi.Register): LicenseApi.TokenReply

    suspend fun exchange(
        request: LicenseApi.Exchange,
        device: String,
    ): LicenseApi.TokenReply

    suspend fun refresh(
        request: LicenseApi.Refresh,
        device: String,
    ): LicenseApi.TokenReply

    suspend fun logout(device: String): LicenseApi.TokenReply
}
