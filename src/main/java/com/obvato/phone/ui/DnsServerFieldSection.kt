/*
 * Renders a text field for the DNS server, showing the profile's value and DNS_SERVER errors, and
 * sends each edit through internalWizardContentEdit with the current state and update callback.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr

internal class DnsServerFieldSection(
    private val profile: InternalProfile,
    private val update: (InternalWizardState) -> Unit,
    private val state: InternalWizardState,
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        BrandTextField(
            tr("DNS (необязательно)"), profile.dnsServer,
            remember(update, state) {
                { v: String ->
                    internalWizardContentEdit(update, state) {
                        it.copy(profile = it.profile.copy(dnsServer = v))
                    }
                }
            },
            state.errors(ProfileField.DNS_SERVER),
            keyboardType = KeyboardType.Uri,
        )
    }
}
