/*
 * Holds parsed tunnel settings: an optional address, DNS servers and suffixes, network-and-mask
 * routes, and an optional version and method.
 */
package com.obvato.phone.forti

/** Разобранная конфигурация туннеля. */
class FortiTunnelConfiguration(
    val assignedAddress: String?,
    val dnsServers: List<String>,
    val dnsSuffixes: List<String>,
    val routes: List<Route>,
    val fosVersion: Triple<Int, Int, Int>?,
    val tunnelMethod: String?,
) {
    data class Route(val network: String, val mask: String)
}
