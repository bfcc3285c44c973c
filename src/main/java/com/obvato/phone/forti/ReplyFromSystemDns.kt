package com.obvato.phone.forti

/**
 * Спросить системный DNS и вернуть ответ источнику. Нет платформы или
 * ответа — ничего не шлём.
 */
internal suspend fun InternalTunnelRunner.replyFromSystemDns(
    decision: DnsSplitProxy.Decision.ToSystem,
    source: TunnelDevice,
) {
    val platform = platform ?: return
    val answer = platform.querySystemDns(decision.query) ?: return
    // The reply goes back to the same device the query came from.
    source.write(decision.reply(answer))
}
