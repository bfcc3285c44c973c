/*
 * Builds one internal profile's status section from values the caller passes in, using the model
 * only to look up the stored password and to run actions. A pause action appears only when paused.
 * Session time and traffic appear only while active and connected. A fingerprint with a trust
 * action appears when an untrusted fingerprint is given.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.tr
import com.obvato.phone.forti.InternalTunnelException
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

// ---------------------------------------------------------------------------
// Status section: state, actions, certificate.
// ---------------------------------------------------------------------------

@Composable
internal fun ColumnScope.InternalDetailStatusContent(
    paused: Boolean,
    status: String,
    color: Color,
    model: AppModel,
    id: UUID,
    detail: String?,
    active: Boolean,
    tunnel: TunnelState,
    untrusted: String?,
    pending: State<Set<UUID>>
) {
    // When not paused, only the text before the first " · " is kept, so "Up · 2 min" shows as
    // "Up". A status without the separator is shown whole.
    ValueRow(tr("Состояние"), if (paused) tr("Пауза") else status.substringBefore(" · "), tint = color)
    // A null and an empty stored password both count as unset.
    if (model.internalPassword(id).isNullOrEmpty()) {
        NoteText(tr("Пароль не задан"), Brand.warning)
    }
    if (detail != null) {
        NoteText(
            InternalTunnelException.display(detail),
            color = if (tunnel.phase == TunnelPhase.FAILED) Brand.error else brandColors.secondaryText
        )
    }
    if (paused) {
        RowDivider()
        // Reading pending.value recomposes this row when the set changes, disabling it while this
        // id is pending.
        ActionRow(
            tr("Подключить сейчас"), Icons.Filled.PlayCircle,
            enabled = id !in pending.value
        ) { model.connectNow(id) }
    }
    // Live session facts: connection time and traffic totals.
    if (active && tunnel.phase == TunnelPhase.CONNECTED) {
        // With no start timestamp the time row is skipped, but the traffic rows still show.
        tunnel.connectedSinceMs?.let { since ->
            RowDivider()
            ValueRow(tr("Подключено"), relativeTime(since))
        }
        RowDivider()
        ValueRow(tr("Принято"), byteCount(tunnel.rxBytes))
        RowDivider()
        ValueRow(tr("Отправлено"), byteCount(tunnel.txBytes))
    }
    if (untrusted != null) {
        RowDivider()
        Text(
            CertificateFingerprint.display(untrusted),
            modifier = Modifier.padding(vertical = 10.dp),
            fontSize = 12.sp, fontFamily = FontFamily.Monospace
        )
        RowDivider()
        ActionRow(tr("Доверять этому сертификату"), Icons.Filled.VerifiedUser) {
            // The fingerprint that is trusted is the same string shown above.
            model.trustCertificate(id, untrusted)
        }
    }
}
