/*
 * Carries the addresses and peer MRU from a negotiated network layer, and compares the arrays by
 * content so that separate but equal arrays match.
 */
package com.obvato.phone.forti

class PppNetworkInfo(
    val localAddress: ByteArray,
    val peerAddress: ByteArray?,
    val primaryDns: ByteArray?,
    val secondaryDns: ByteArray?,
    val peerMru: Int,
) {
    override fun equals(other: Any?): Boolean =
        other is PppNetworkInfo &&
            localAddress.contentEquals(other.localAddress) &&
            peerAddress.contentEqualsNullable(other.peerAddress) &&
            primaryDns.contentEqualsNullable(other.primaryDns) &&
            secondaryDns.contentEqualsNullable(other.secondaryDns) &&
            peerMru == other.peerMru

    /**
     * Hashes only the local address, which equal instances share, so it stays consistent with
     * equals.
     */
    override fun hashCode(): Int = localAddress.contentHashCode()

    /**
     * Prints the local address in dotted decimal; bytes 10,0,0,1 give 10.0.0.1.
     */
    override fun toString(): String =
        "PppNetworkInfo(local=${localAddress.joinToString(".") { (it.toInt() and 0xFF).toString() }})"
}
