package com.obvato.phone.tunnel

import com.obvato.phone.core.CombinedPacketRouter

/** Отправляет DNS-запрос системному резолверу платформы; если ответ получен,
 *  собирает из него ответный пакет через `decision.reply` и пишет его в систему.
 *  Без ответа ничего не пишется. */
internal class RouteSystemDns(
    private val run: CombinedTunnelController.Run,
    private val decision: CombinedPacketRouter.Outbound.SystemDns,
) {
    suspend operator fun invoke() {
        // A null response means no answer: nothing is written, and the query gets no reply.
        run.platform.querySystemDns(decision.query)?.let { resp ->
            run.writeToSystem(decision.reply.invoke(resp))
        }
    }
}
