package com.obvato.phone.core

import kotlinx.serialization.Serializable

/**
 * Пароль внутреннего туннеля.
 */
@Serializable
data class InternalSecrets(
    val password: String = "",
)
