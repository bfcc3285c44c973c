package com.obvato.phone.core

import kotlinx.serialization.Serializable

/** The secrets stored per exit. */
@Serializable
data class ExitSecrets(
    /** The exit's own profile private key. */
    val privateKey: String = "",
    /** Optional preshared key. */
    val presharedKey: String = "",
)
