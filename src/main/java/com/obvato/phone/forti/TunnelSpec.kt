/*
 * Holds the address, MTU, routes and optional DNS for establishing a tunnel.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.IPv4Network

class TunnelSpec(
    val address: ByteArray,
    val mtu: Int,
    val routes: List<IPv4Network>,
    val dnsAddress: ByteArray?,
)
