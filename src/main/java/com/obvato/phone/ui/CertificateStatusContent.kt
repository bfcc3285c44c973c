/*
 * Turns the gateway certificate probe held in state.probe into notes, picking the message by its
 * CertificateCheck variant. An Unknown result also prints the probe digest in monospace through
 * CertificateFingerprint.display. A Failed result shows its own message. The class takes no
 * setter, so it only reads the wizard state and never changes it.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck

/**
 * Status of the gateway certificate probe; for an unknown certificate it also shows the fingerprint,
 * followed by any errors for the trusted certificates field.
 */
internal class CertificateStatusContent(
    private val state: InternalWizardState,
) {
    @Composable
    fun ColumnScope.Content() {
        // Binding probe in the when subject lets the Unknown and Failed branches read digest and
        // message through smart casts.
        when (val probe = state.probe) {
            CertificateCheck.Idle, CertificateCheck.Checking ->
                NoteText(tr("Проверяю сертификат шлюза…"))
            CertificateCheck.Trusted ->
                NoteText(tr("Сертификат принят системой, закреплять его не нужно."), color = Brand.connected)
            is CertificateCheck.Unknown -> {
                // The pinned note replaces the advice to pin, but the fingerprint below is shown
                // in both cases.
                if (state.isPinned(probe.digest)) {
                    NoteText(tr("Отпечаток сертификата закреплён."), color = Brand.connected)
                } else {
                    NoteText(
                        tr(
                            "Шлюз отвечает собственным сертификатом, которого система не знает. " +
                                "Если вы ему доверяете, закрепите отпечаток; " +
                                "сверьте его с тем, что дали в ИТ-отделе."
                        )
                    )
                }
                Text(
                    text = CertificateFingerprint.display(probe.digest),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            is CertificateCheck.Failed -> {
                NoteText(probe.message, color = Brand.warning)
                // probeSkipped is read only after a failure, where it adds a second note; the
                // other branches ignore it.
                if (state.probeSkipped) {
                    NoteText(tr("Проверка пропущена: сертификат будет проверен при первом подключении."))
                }
            }
        }
        // Trusted-certificate errors are listed after whichever probe branch ran, one note each,
        // so they appear even while the check is still running.
        state.errors(ProfileField.TRUSTED_CERTIFICATES).forEach { message ->
            NoteText(message, color = Brand.error)
        }
    }
}
