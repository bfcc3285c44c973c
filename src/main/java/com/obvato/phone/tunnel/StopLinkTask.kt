package com.obvato.phone.tunnel

import com.obvato.phone.forti.GatewayLink

/** Останавливает шлюзовой канал `link.stop()`, ошибки игнорируются. */
internal class StopLinkTask(
    private val link: GatewayLink,
) {
    /**
     * Errors from stop are swallowed, so a failing link never aborts the caller's shutdown.
     */
    suspend operator fun invoke() {
        runCatching { link.stop() }
    }
}
