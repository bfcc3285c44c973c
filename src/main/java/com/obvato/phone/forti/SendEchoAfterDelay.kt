package com.obvato.phone.forti

import kotlinx.coroutines.delay

/**
 * Через полсекунды отправить по связке эхо-запрос; ошибку отправки игнорируем.
 */
internal suspend fun InternalTunnelRunner.sendEchoAfterDelay(
    client: FortiTunnelClient,
    local: ByteArray,
    peer: ByteArray,
) {
    // If the caller is cancelled during this wait, no echo is sent.
    delay(500)
    runCatching { client.send(echoRequest(local, peer)) }
}
