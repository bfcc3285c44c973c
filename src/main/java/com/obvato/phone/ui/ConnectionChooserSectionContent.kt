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
@Composable
internal fun ColumnScope.ConnectionChooserSectionContent(stack: MutableList<Dest>) {
    // Card colors stay at their defaults here.
    ChoiceCard(
        tr("Выход в интернет"),
        tr("Весь остальной трафик идёт через ваш сервер в другой стране (WireGuard)."),
        Icons.Filled.Language,
    ) { replaceChooser(stack, Dest.Wizard) }
    // A divider separates the internet-exit card from the internal-network card.
    RowDivider()
    // Only this card gets Brand colors. The first card keeps the defaults.
    ChoiceCard(
        tr("Внутренняя сеть"),
        tr("Доступ к сетям компании через шлюз FortiGate: нужны адрес шлюза, логин и пароль."),
        Icons.Filled.Business,
        Brand.internalTop,
        Brand.internalBottom,
    ) { replaceChooser(stack, Dest.InternalWizard) }
}

/** Replaces the chooser with [dest] instead of pushing, so Back from the chosen screen skips the chooser. */
internal fun replaceChooser(stack: MutableList<Dest>, dest: Dest) {
    stack[stack.lastIndex] = dest
}
