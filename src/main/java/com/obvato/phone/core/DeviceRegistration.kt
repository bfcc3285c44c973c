package com.obvato.phone.core

import kotlinx.serialization.Serializable

/** Device id and account code of a registration, both optional. */
@Serializable
data class DeviceRegistration(
    val deviceId: String? = null,
    val account: String? = null,
)
