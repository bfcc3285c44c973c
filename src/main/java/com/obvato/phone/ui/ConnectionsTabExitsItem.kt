package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelState

/**
 * Takes State objects rather than values, so the section content reads them when it composes and
 * sees changes on recomposition.
 */
@Composable
internal fun LazyItemScope.ConnectionsTabExitsItem(stack: MutableList<Dest>, configuration: State<ContourConfiguration>, model: AppModel, tunnel: State<TunnelState>) {
    Section(tr("Выход в интернет")) { ConnectionsTabExitsSectionContent(stack, configuration, model, tunnel) }
}
