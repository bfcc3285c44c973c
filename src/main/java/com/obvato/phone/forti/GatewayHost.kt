package com.obvato.phone.forti

/**
 * Хозяин встроенного шлюза: получает события связи ([GatewayEmbedding]) и смены состояния.
 */
interface GatewayHost : GatewayEmbedding {

    /** Шлюз вошёл в состояние; [detail] — подробности сбоя, если есть. */
    fun gatewayState(state: GatewayState, detail: String?)
}
