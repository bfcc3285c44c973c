/*
 * Logs one status row per single-device profile, and only when that row's text differs from the
 * last one logged.
 */
package com.obvato.phone

import android.util.Log
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

internal suspend fun AppModel.emitDebugRows(
    pair: Pair<TunnelState, Set<UUID>>,
) {
    val (state, connecting) = pair
    val profiles: List<InternalProfile> = _configuration.value.profiles.filter { it.singleDevice }
    for (profile in profiles) {
        val status = state.statusOf(profile.id)
        val text = when {
            // An id marked as connecting with no status yet reads as connecting; any other missing
            // status reads as OFF.
            profile.id in connecting && status == null ->
                "CONNECTING (запрос к сайту)"
            status == null -> "OFF"
            else -> {
                // Only the first line of the detail is kept, so the row reads as the phase, then "
                // · ", then that line.
                val detail = status.detail?.let { " · ${it.lineSequence().first()}" } ?: ""
                "${status.phase}$detail"
            }
        }
        // debugRows keeps the last text for each profile, so a repeated identical state logs
        // nothing.
        if (debugRows[profile.id] != text) {
            debugRows[profile.id] = text
            Log.d("ContourRow", "${profile.displayName}: $text")
        }
    }
}
