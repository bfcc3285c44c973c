/*
 * Mirrors tunnel state into a foreground notification. Each emitted state either hides it or shows
 * it titled with the active contour names. The shared flag records whether the notification is up,
 * so hide is called only if it was shown. Only the second element of each pair is read.
 */
package com.obvato.phone

import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelKeeperService
import com.obvato.phone.tunnel.TunnelNotificationText
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState

import java.util.ArrayList
import java.util.UUID

import kotlin.Pair
import kotlin.Triple
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

class NotificationCollector(private val shown: Ref.BooleanRef, private val model: AppModel) : FlowCollector<Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>> {

    override suspend fun emit(value: Pair<Triple<TunnelPhase, UUID?, String?>, TunnelState>) {
        val state = value.second
        val contourId = state.activeId
        // An off phase and a missing active id both mean no tunnel.
        if (state.phase == TunnelPhase.OFF || contourId == null) {
            if (shown.element) TunnelKeeperService.hide(model.app)
            shown.element = false
            return
        }
        val config = model._configuration.value
        val ids = state.activeIds
        val names = ArrayList<String>()
        for (id in ids) {
            // Each id is tried as an exit first, then as a profile; ids matching neither are
            // skipped.
            val name = config.exit(id)?.displayName ?: config.profile(id)?.displayName
            if (name != null) names.add(name)
        }
        // For example, names A and B give "A + B"; no names give the translated fallback.
        val title = names.joinToString(" + ").ifEmpty { tr("Контур") }
        val detail = TunnelNotificationText.of(state)
        TunnelKeeperService.show(model.app, title, detail)
        shown.element = true
    }
}
