/*
 * Shows a read-only summary of an assembled profile as rows split by dividers: name, host:port,
 * certificate status from the wizard's probe, username, and address and domain counts.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck

internal class ProfileSummarySection(
    private val assembled: InternalProfile,
    private val state: InternalWizardState,
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        ValueRow(tr("Название"), assembled.displayName)
        RowDivider()
        ValueRow(tr("Шлюз"), "${assembled.host}:${assembled.port}")
        RowDivider()
        ValueRow(
            tr("Сертификат"),
            when (state.probe) {
                CertificateCheck.Trusted -> tr("принят системой")
                is CertificateCheck.Unknown -> tr("отпечаток закреплён")
                else -> tr("не проверен")
            },
        )
        RowDivider()
        ValueRow(tr("Пользователь"), assembled.username)
        RowDivider()
        // Shows the count, not the entries: three addresses appear as 3.
        ValueRow(tr("Адреса и сети"), assembled.addresses.size.toString())
        RowDivider()
        ValueRow(tr("Домены"), assembled.domains.size.toString())
    }
}
