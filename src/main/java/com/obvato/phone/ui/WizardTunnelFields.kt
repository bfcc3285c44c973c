/*
 * Renders the exit wizard's tunnel address and DNS fields, and passes each edit to onChange as a
 * new state built by state.update.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.WizardTunnelFields(
    profile: ExitProfile,
    state: ExitWizardState,
    draft: ExitDraft,
    onChange: (ExitWizardState) -> Unit
) {
                // The address is written straight into the draft's profile, and its messages come
                // from FormField.TUNNEL_ADDRESS.
                BrandTextField(
                    label = tr("Адрес в туннеле"),
                    value = profile.tunnelAddress,
                    onValueChange = { onChange(state.update { d -> d.copy(profile = d.profile.copy(tunnelAddress = it)) }) },
                    errors = state.errors(FormField.TUNNEL_ADDRESS),
                    keyboardType = KeyboardType.Uri
                )
                // DNS is kept as raw comma-separated text in draft.dnsText, not in the profile.
                // What is typed is stored unchanged, and its messages come from
                // FormField.EXIT_DNS.
                BrandTextField(
                    label = tr("DNS через запятую"),
                    value = draft.dnsText,
                    onValueChange = { onChange(state.update { d -> d.copy(dnsText = it) }) },
                    errors = state.errors(FormField.EXIT_DNS),
                    keyboardType = KeyboardType.Uri
                )
}
