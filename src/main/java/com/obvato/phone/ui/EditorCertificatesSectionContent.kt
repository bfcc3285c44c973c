/*
 * Edits the pinned SHA-256 certificate fingerprints and lets the user probe the gateway's
 * certificate. The text field writes straight into certificates. The probe button sets check to
 * Checking, then launches probeGatewayCertificate on the given scope, which reports back through
 * check. The when block renders whatever check holds, and for an Unknown result it offers to
 * append that digest to the pinned list.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.EditorCertificatesSectionContent(
    scope: CoroutineScope,
    certificates: MutableState<String>,
    issues: MutableState<List<ProfileIssue>>,
    profile: MutableState<InternalProfile>,
    check: MutableState<CertificateCheck>,
) {
    // The errors shown here are the entries of issues for TRUSTED_CERTIFICATES, so this field only
    // displays validation that something else has put into issues.
    BrandTextField(
        label = tr("Доверенные отпечатки SHA-256, по одному в строке"),
        value = certificates.value,
        onValueChange = { certificates.value = it },
        errors = issues.value.messages(ProfileField.TRUSTED_CERTIFICATES),
        true,
        singleLine = false,
        minLines = 2,
    )
    // The button is disabled while host is blank or a check is running, so a second probe cannot
    // start from here before the first one reports.
    ActionRow(
        label = tr("Проверить сертификат шлюза"),
        icon = Icons.Filled.Lock,
        enabled = profile.value.host.isNotBlank() && check.value !is CertificateCheck.Checking,
        onClick = {
            check.value = CertificateCheck.Checking
            scope.launch {
                // Checking is set before the launch, so the button disables and the note appears
                // at once, before the probe suspends.
                profile.probeGatewayCertificate(check)
            }
        },
    )
    when (val result = check.value) {
        CertificateCheck.Idle -> Unit
        CertificateCheck.Checking -> NoteText(tr("Проверяю…"))
        CertificateCheck.Trusted -> NoteText(tr("Сертификат принят системой, закреплять его не нужно."), Brand.connected)
        is CertificateCheck.Unknown -> {
            NoteText(tr("Сертификат шлюза системой не принят. Если вы ему доверяете, закрепите его отпечаток:"))
            Text(
                CertificateFingerprint.display(result.digest),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            RowDivider()
            // Normalizes the current field text, adds the digest only if it is absent, writes the
            // list back one per line, then resets check to Idle to hide this block.
            ActionRow(
                label = tr("Доверять этому сертификату"),
                icon = Icons.Filled.VerifiedUser,
                onClick = {
                    val list = CertificateFingerprint.normalizedList(certificates.value).toMutableList()
                    if (!list.contains(result.digest)) {
                        list.add(result.digest)
                    }
                    certificates.value = list.joinToString("\n")
                    check.value = CertificateCheck.Idle
                },
            )
        }
        is CertificateCheck.Failed -> NoteText(result.message, Brand.error)
    }
}
