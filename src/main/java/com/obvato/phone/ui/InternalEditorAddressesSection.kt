/*
 * Shows a titled section with one multi-line text field bound to the caller's addresses state.
 * Each edit is written straight into that state, and the field lists only the issues the caller
 * tagged as ADDRESSES. No parsing or checking of the text happens here.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** Секция «Что идёт в туннель» — адреса и сети, по одному в строке. */
@Composable
internal fun InternalEditorAddressesSection(
    addresses: MutableState<String>,
    issues: MutableState<List<ProfileIssue>>,
) {
    Section(
        tr("Что идёт в туннель"),
        tr("Адреса и сети (CIDR), например 10.0.0.0/8. Остальной трафик идёт мимо туннеля."),
    ) {
        // The remembered lambda keeps one onValueChange instance across recompositions, and
        // because it goes through the MutableState, it still writes the latest text.
        BrandTextField(
            label = tr("Адреса и сети, по одному в строке"),
            value = addresses.value,
            onValueChange = remember { { addresses.value = it } },
            errors = issues.value.messages(ProfileField.ADDRESSES),
            true,
            singleLine = false,
            maxLines = 3,
            keyboardType = KeyboardType.Uri,
        )
    }
}
