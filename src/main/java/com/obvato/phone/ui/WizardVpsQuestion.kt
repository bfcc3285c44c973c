/*
 * Asks whether the user already has a VPS and moves the wizard to one of two steps depending on
 * the card tapped.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.ExitWizardStep
import com.obvato.phone.core.tr

/** VPS question — branch into existing server vs ordering guide. */
@Composable
fun ColumnScope.WizardVpsQuestion(
    state: ExitWizardState, onChange: (ExitWizardState) -> Unit,
) {
    // Neither card changes state itself; each passes state.go with its target step to onChange,
    // here VPS_SERVER.
    ChoiceCard(
        title = tr("Да, сервер есть"),
        detail = tr("Понадобятся его адрес и пароль root."),
        icon = Icons.Filled.TaskAlt,
        onClick = { onChange(state.go(ExitWizardStep.VPS_SERVER)) },
    )
    RowDivider()
    // The no-server branch leads to the guide step.
    ChoiceCard(
        title = tr("Ещё нет"),
        detail = tr("Подскажем, что заказать и что скопировать."),
        icon = Icons.Filled.HelpOutline,
        onClick = { onChange(state.go(ExitWizardStep.VPS_GUIDE)) },
    )
}
