/*
 * Turns a tunnel state into the single status line the notification shows, using the first line of
 * the detail where a phase uses it.
 */
package com.obvato.phone.tunnel

import com.obvato.phone.core.tr

/** Строка состояния в постоянном уведомлении туннеля. */
object TunnelNotificationText {
    /** Из подробностей берётся только первая строка. */
    fun of(state: TunnelState): String {
        val detail = state.detail?.lineSequence()?.firstOrNull()
        return when (state.phase) {
            TunnelPhase.OFF -> tr("Отключено")
            TunnelPhase.CONNECTING -> detail ?: tr("Подключение…")
            TunnelPhase.CONNECTED -> tr("Подключено")
            TunnelPhase.PAUSED -> detail ?: tr("Пауза")
            // With no detail, the list holds only the error word, so no separator is added.
            TunnelPhase.FAILED -> listOfNotNull(tr("Ошибка"), detail).joinToString(" · ")
        }
    }
}
