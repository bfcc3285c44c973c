/*
 * Places the status rows in an untitled section as one lazy-list item. Every parameter is
 * forwarded unchanged and in the same order to InternalDetailStatusContent, so both parameter
 * lists must change together.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.obvato.phone.AppModel
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

// ---------------------------------------------------------------------------
// Status section: state, actions, certificate.
// ---------------------------------------------------------------------------

@Composable
internal fun LazyItemScope.InternalDetailStatusItem(
    paused: Boolean,
    status: String,
    color: Color,
    model: AppModel,
    id: UUID,
    detail: String?,
    active: Boolean,
    tunnel: TunnelState,
    untrusted: String?,
    pending: State<Set<UUID>>
) {
    // Unlike the gateway item, this section gets no heading.
    Section {
        InternalDetailStatusContent(paused, status, color, model, id, detail, active, tunnel, untrusted, pending)
    }
}
