/*
 * Holds PPP link settings as read-only properties, each with a default value.
 */
package com.obvato.phone.forti

class PppConfiguration(
    val requestedAddress: ByteArray = ByteArray(4),
    val mru: Int = 1354,
    val requestDns: Boolean = false,
    val restartInterval: Double = 1.0,
    val maxConfigure: Int = 10,
    val echoInterval: Double = 0.0,
    val echoFailures: Int = 3,
    val magic: Long? = null,
) {
    /**
     * Builds a new instance that passes every other field through unchanged.
     */
    fun withRequestedAddress(address: ByteArray): PppConfiguration =
        PppConfiguration(address, mru, requestDns, restartInterval, maxConfigure, echoInterval, echoFailures, magic)
}
