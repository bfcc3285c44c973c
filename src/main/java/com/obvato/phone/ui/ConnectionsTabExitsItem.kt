package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelState

/**
 * Holds State objects rather than values, so the section content reads them when it composes and
 * sees changes on recomposition.
 */
private class ConnectionsTabExitsItem(private val stack: MutableList<Dest>, private val configuration: State<ContourConfiguration>, private val model: AppModel, private val tunnel: State<TunnelState>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Section(tr("Выход в интернет"), content = ConnectionsTabExitsSectionContent(stack, configuration, model, tunnel))
    }
}
