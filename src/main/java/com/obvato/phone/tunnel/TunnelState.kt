package com.obvato.phone.tunnel

import com.obvato.phone.core.MaskedRelay
import java.util.UUID

/**
 * Состояние туннеля, которое публикует контроллер. TunnelState() — выключено. [paths] держит
 * состояние каждого подключения совмещённого сеанса; контроллер с одним подключением оставляет
 * его пустым, и тогда подключение одно — [activeId].
 */
data class TunnelState(
    val phase: TunnelPhase = TunnelPhase.OFF,
    val activeId: UUID? = null,
    val connectedSinceMs: Long? = null,
    val lastHandshakeMs: Long? = null,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val detail: String? = null,
    /** Счётчики моста маскировки, пока он работает. */
    val relay: MaskedRelay.Counters? = null,
    val masked: Boolean = false,
    val paths: Map<UUID, ConnectionStatus> = emptyMap(),
) {
    /** Подключения, которые держит туннель. */
    val activeIds: Set<UUID> get() = paths.keys.ifEmpty { setOfNotNull(activeId) }

    /** Состояние подключения [id]; null — туннель его не держит. */
    fun statusOf(id: UUID): ConnectionStatus? =
        paths[id] ?: ConnectionStatus(phase, detail, connectedSinceMs).takeIf { id == activeId }

    /** Туннель глазами подключения [id]: его фаза и подробности, иначе выключено. */
    fun forConnection(id: UUID): TunnelState =
        statusOf(id)?.let {
            copy(phase = it.phase, activeId = id, detail = it.detail, connectedSinceMs = it.connectedSinceMs)
        } ?: TunnelState()
}
