package com.obvato.phone.forti

/**
 * Result of one call; every ControlProtocol entry point returns a fresh instance.
 */
class ControlOutput {
    /** Готовые PPP-кадры данного протокола. */
    val packets: MutableList<ByteArray> = mutableListOf()
    val events: MutableList<ControlEvent> = mutableListOf()
    /** Входящий пакет с неизвестным кодом. */
    var unhandled: ControlPacket? = null
}
