package com.obvato.phone.core

/** A certificate probe of [host]:[port]; [target] is what its answer is matched by. */
data class GatewayProbeRequest(val host: String, val port: Int, val target: String)
