package com.obvato.phone.forti

/**
 * Как шлюз говорит тому, кто его встроил, про связь с самим шлюзом.
 */
interface GatewayEmbedding {
    /** Туннель поднялся. Сюда же приходят назначенный адрес, DNS и MTU. */
    fun gatewayConnected(address: ByteArray, dns: List<String>, mtu: Int)

    /** Туннель ушёл. */
    fun gatewayDisconnected()

    /** Пришёл пакет от сети. */
    fun gatewayPacket(packet: ByteArray)

    /**
     * Шлюз выучил адреса сети, за которой стоит сам.
     */
    fun gatewayLearned(addresses: List<String>)
}
