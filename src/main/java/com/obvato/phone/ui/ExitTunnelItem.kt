/*
 * Builds the tunnel section of the exit editor, with fields for tunnel address, DNS list and MTU.
 * Each field reads from the editor draft and writes changes back to it. Each field's validation
 * messages are picked from the caller's issues state by its form field.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.FormField
import com.obvato.phone.core.ValidationIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** «Туннель» — адрес туннеля, DNS, MTU. */
@Composable
internal fun LazyItemScope.ExitTunnelItem(
    setup: EditorSetup,
    issues: MutableState<List<ValidationIssue>>,
) {
    // Assigning setup.draft writes back into the editor setup. Every edit below replaces the
    // whole draft with a copy.
    Section(header = tr("Туннель")) {
        // The profile is copied with the new address, then the draft is copied with the new
        // profile, so other profile values such as mtu are kept.
        BrandTextField(
            label = tr("Адрес в туннеле"),
            value = setup.draft.profile.tunnelAddress,
            onValueChange = {
                setup.draft = setup.draft.copy(profile = setup.draft.profile.copy(tunnelAddress = it))
            },
            errors = issues.value.messages(FormField.TUNNEL_ADDRESS),
            keyboardType = KeyboardType.Uri,
        )
        // DNS is kept as the raw comma-separated text on the draft itself, not inside profile.
        BrandTextField(
            label = tr("DNS через запятую"),
            value = setup.draft.dnsText,
            onValueChange = { setup.draft = setup.draft.copy(dnsText = it) },
            errors = issues.value.messages(FormField.EXIT_DNS),
            keyboardType = KeyboardType.Uri,
        )
        // The value from IntField goes into profile.mtu through the same two-level copy used for
        // the address.
        IntField(
            label = tr("MTU"),
            value = setup.draft.profile.mtu,
            errors = issues.value.messages(FormField.MTU),
            onChange = {
                setup.draft = setup.draft.copy(profile = setup.draft.profile.copy(mtu = it))
            },
        )
    }
}
