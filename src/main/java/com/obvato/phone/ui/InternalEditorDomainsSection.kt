/*
 * Edits two inputs of the profile editor: a raw domain list kept in its own string state, and the
 * DNS server stored on the profile itself. Each field shows only the entries from the shared
 * issues list tagged with its own ProfileField.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** Секция «Имена» — доменные правила и DNS. */
@Composable
internal fun InternalEditorDomainsSection(
    domains: MutableState<String>,
    issues: MutableState<List<ProfileIssue>>,
    profile: MutableState<InternalProfile>,
) {
    Section(
        tr("Имена"),
        tr("Имена из списка доменов и их поддомены резолвятся через DNS шлюза. " +
            "DNS из шлюза берётся, если поле пустое."),
    ) {
        // Typing here changes only the domains text. The profile is left untouched until other
        // code reads that state.
        BrandTextField(
            label = tr("Домены, по одному в строке"),
            value = domains.value,
            onValueChange = remember { { domains.value = it } },
            errors = issues.value.messages(ProfileField.DOMAINS),
            singleLine = false,
            maxLines = 2,
            keyboardType = KeyboardType.Uri,
        )
        // The lambda reads profile.value each time it runs, so even though it is remembered, it
        // copies the current profile and not the one from the first composition. The copy also
        // gives the state a new value, which triggers recomposition.
        BrandTextField(
            label = tr("DNS (необязательно)"),
            value = profile.value.dnsServer,
            onValueChange = remember { { profile.value = profile.value.copy(dnsServer = it) } },
            errors = issues.value.messages(ProfileField.DNS_SERVER),
            keyboardType = KeyboardType.Uri,
        )
    }
}
