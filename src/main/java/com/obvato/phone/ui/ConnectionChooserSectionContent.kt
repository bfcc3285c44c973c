package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import com.obvato.phone.core.tr

/**
 * Holds the two connection choice cards. Both open their wizard through the same shared navigation
 * stack.
 */
internal class ConnectionChooserSectionContent(
    private val stack: MutableList<Dest>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val title = tr("Выход в интернет")
        val description = tr("Весь остальной трафик идёт через ваш сервер в другой стране (WireGuard).")
        val imageVector = Icons.Filled.Language
        val stack = stack
        val onClick = { ConnectionChooserScreenOpen(stack, Dest.Wizard) }
        // Card colors stay at their defaults here.
        ChoiceCard(title, description, imageVector, onClick = onClick)
        // A divider separates the internet-exit card from the internal-network card.
        RowDivider()
        val title0 = tr("Внутренняя сеть")
        val description0 = tr("Доступ к сетям компании через шлюз FortiGate: нужны адрес шлюза, логин и пароль.")
        val imageVector0 = Icons.Filled.Business
        // Only this card gets Brand colors. The first card keeps the defaults.
        val container0 = Brand.internalTop
        val onContainer0 = Brand.internalBottom
        val stack0 = stack
        val onClick0 = { ConnectionChooserScreenOpen(stack0, Dest.InternalWizard) }
        ChoiceCard(title0, description0, imageVector0, container0, onContainer0, onClick0)
    }
}
