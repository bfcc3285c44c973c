/*
 * Names PPP protocol numbers and tests whether a number falls in the data range, as IP 0x0021 does
 * and LCP 0xC021 does not.
 */
package com.obvato.phone.forti

object PppProtocol {
    const val CCP = 0x80FD
    const val IPCP = 0x8021
    const val IPV6CP = 0x8057
    const val IP = 0x0021
    const val IPV6 = 0x0057
    const val LCP = 0xC021
    const val PAP = 0xC023
    const val CHAP = 0xC223

    /** Protocol numbers in 0x0001..0x3FFF carry network-layer data. */
    fun carriesData(number: Int): Boolean = number in 0x0001..0x3FFF
}
