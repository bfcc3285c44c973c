package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.FormField
import com.obvato.phone.core.ValidationIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** «Туннель» — адрес туннеля, DNS, MTU. */
internal class ExitTunnelItem(
    private val draftDelegate: EditorSetup,
    private val issues: MutableState<List<ValidationIssue>>,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * The class implements the receiver function type LazyItemScope.() -> Unit, so the receiver
     * arrives here as an ordinary parameter.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Assigning draft writes back through draftDelegate. Every edit below replaces the whole
        // draft with a copy.
        var draft by draftDelegate
        Section(title = tr("Туннель")) {
            // tunnelAddress lives inside profile, so both the profile and the draft are copied.
            BrandTextField(
                label = tr("Адрес в туннеле"),
                value = draft.profile.tunnelAddress,
                onValueChange = {
                    draft = draft.copy(profile = draft.profile.copy(tunnelAddress = it))
                },
                errors = issues.value.messages(FormField.TUNNEL_ADDRESS),
                keyboardType = KeyboardType.Uri,
            )
            // DNS is edited as raw text on the draft, not in profile. Its errors are listed under
            // EXIT_DNS.
            BrandTextField(
                label = tr("DNS через запятую"),
                value = draft.dnsText,
                onValueChange = { draft = draft.copy(dnsText = it) },
                errors = issues.value.messages(FormField.EXIT_DNS),
                keyboardType = KeyboardType.Uri,
            )
            IntField(
                label = tr("MTU"),
                value = draft.profile.mtu,
                onValueChange = {
                    draft = draft.copy(profile = draft.profile.copy(mtu = it))
                },
                errors = issues.value.messages(FormField.MTU),
            )
        }
    }
}
