/*
 * Lists the assembled exit profile as read-only label and value rows separated by dividers;
 * nothing here changes the wizard state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardRoute
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.WizardSummaryRows(
    assembled: ExitProfile,
    state: ExitWizardState
) {
                ValueRow(tr("Название"), assembled.displayName)
                RowDivider()
                ValueRow(tr("Сервер"), "${assembled.endpointHost}:${assembled.endpointPort}")
                RowDivider()
                ValueRow(tr("Адрес в туннеле"), assembled.tunnelAddress)
                RowDivider()
                ValueRow(tr("DNS"), assembled.dnsServers.joinToString(", "))
                // Only the VPS route adds a last row, which tells whether scriptFinished is set.
                if (state.route == ExitWizardRoute.VPS) {
                    RowDivider()
                    ValueRow(
                        tr("Сервер"),
                        if (state.scriptFinished) tr("настроен скриптом")
                        else tr("не настроен")
                    )
                }
}
