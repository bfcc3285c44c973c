/*
 * Renders the internal-connections list inside a column. When the configuration has no profiles it
 * shows a placeholder row first, then one InternalRow per profile, then an add action. Clicks push
 * Dest entries onto the shared stack. Reading configuration.value and tunnel.value here subscribes
 * this composable to both states, so profile or tunnel changes recompose the list.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelState

/** Body of the internal networks section: one row per profile, then the add action. */
@Composable
internal fun ColumnScope.InternalConnectionsContent(
    stack: MutableList<Dest>,
    configuration: State<ContourConfiguration>,
    model: AppModel,
    tunnel: State<TunnelState>,
) {
    // The placeholder appears only for an empty profile list, so the add action is never the only
    // row.
    if (configuration.value.profiles.isEmpty()) {
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Filled.Business, Brand.internalTop, Brand.internalBottom)
            Spacer(Modifier.width(12.dp))
            Text(tr("Подключений пока нет"), color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
        }
        RowDivider()
    }
    configuration.value.profiles.forEach { profile ->
        InternalRow(model, profile, tunnel.value, { stack.add(Dest.InternalDetail(profile.id)) })
        RowDivider()
    }
    // The add action always comes last and pushes Dest.InternalWizard, which takes no argument.
    ActionRow(tr("Добавить подключение FortiGate"), Icons.Filled.Add) {
        stack.add(Dest.InternalWizard)
    }
}
