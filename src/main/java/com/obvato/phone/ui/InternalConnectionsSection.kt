/*
 * Wraps InternalConnectionsContent in a titled Section for use as a lazy-list item, passing the
 * stack, configuration, model and tunnel state through unchanged.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelState

@Composable
internal fun LazyItemScope.InternalConnectionsSection(
    stack: MutableList<Dest>,
    configuration: State<ContourConfiguration>,
    model: AppModel,
    tunnel: State<TunnelState>,
) {
    Section(tr("Внутренние сети")) {
        InternalConnectionsContent(stack, configuration, model, tunnel)
    }
}
