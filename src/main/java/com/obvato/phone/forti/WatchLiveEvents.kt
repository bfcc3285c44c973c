/*
 * Drains a client's PPP event channel, logging failures, echo timeouts, renegotiation and gateway
 * termination; after the channel closes it notifies the embedding and posts Ended with the
 * termination flag.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr

/**
 * Слушать события связки, пока канал событий не закроется.
 *
 * [PppEvent.LinkOpened] и [PppEvent.NetworkOpened] пропускаем молча.
 */
internal suspend fun InternalTunnelRunner.watchLiveEvents(current: FortiTunnelClient) {
    // Stays false unless a Terminated event arrived before the channel closed.
    var terminated = false
    for (event in current.events) {
        when (event) {
            PppEvent.LinkOpened, is PppEvent.NetworkOpened -> Unit
            is PppEvent.Failed -> record(tr("PPP: сбой — %s", event.reason))
            PppEvent.EchoTimeout -> record(tr("PPP: шлюз не отвечает на эхо"))
            PppEvent.NetworkClosed -> record(tr("PPP: шлюз перезапустил согласование"))
            is PppEvent.Terminated -> {
                record(tr("PPP: шлюз завершил сессию — %s", event.reason))
                terminated = true
            }
        }
    }
    // Канал закрылся — связки больше нет.
    embedding?.gatewayDisconnected()
    // trySend never suspends; its result is ignored.
    ended.trySend(InternalTunnelRunner.Ended(current, terminated))
}
