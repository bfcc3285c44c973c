package com.obvato.phone.forti

/**
 * Output of a PPP step: bytes to transmit, an IP packet, or an event.
 */
sealed interface PppOutput {
    class Transmit(val bytes: ByteArray) : PppOutput
    class Ip(val bytes: ByteArray) : PppOutput
    /**
     * Wraps a PppEvent so events share one output stream with bytes.
     */
    class Event(val event: PppEvent) : PppOutput
}
