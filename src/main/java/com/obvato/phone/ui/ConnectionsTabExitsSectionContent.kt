/*
 * Builds the body of the internet-exit section from the current configuration: a prompt with an
 * add-exit action when no exits exist, one tappable row per exit, and last a row summarising the
 * direct list. Every tap works only by appending a Dest to the caller's stack.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.effectiveDirectList
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelState

@Composable
internal fun ColumnScope.ConnectionsTabExitsSectionContent(stack: MutableList<Dest>, configuration: State<ContourConfiguration>, model: AppModel, tunnel: State<TunnelState>) {
    // Empty state with a shortcut to the exit wizard
    if (configuration.value.exits.isEmpty()) {
        Column(modifier = Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = tr("Выходов пока нет"), color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
            Text(text = tr("Нажмите «Добавить выход»: помощник проведёт по шагам (настройки из буфера, свой сервер или вручную)."), color = brandColors.secondaryText, fontSize = 13.sp)
        }
        RowDivider()
        ActionRow(tr("Добавить выход"), Icons.Filled.Add) { stack.add(Dest.Wizard) }
        RowDivider()
    }
    for (profile in configuration.value.exits) {
        // Reading tunnel.value here ties each exit row to tunnel changes; the click lambda
        // captures this iteration's profile.id, so each row opens its own exit.
        ExitRow(model, profile, tunnel.value) { stack.add(Dest.ExitDetail(profile.id)) }
        RowDivider()
    }
    val list = configuration.value.effectiveDirectList
    // The count adds addresses and domains, e.g. 3 addresses and 2 domains show 5; an empty list
    // shows 0.
    val total = list.addresses.size + list.domains.size
    DirectRow(total) { stack.add(Dest.DirectList) }
}
