package com.obvato.phone.core

import kotlinx.serialization.Serializable

/** A pause remembered for a profile, with the slot token it was shown under. */
@Serializable
data class GatewayPauseMark(val token: String?, val pause: GatewayPause)
