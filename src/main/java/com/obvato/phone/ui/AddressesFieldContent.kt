/*
 * Renders one multiline text field bound to the wizard state's addressesText and shows the errors
 * recorded for ProfileField.ADDRESSES. Each keystroke goes through internalWizardContentEdit with
 * a copy that replaces only that text.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr

/** Multiline input for the addresses and networks, one per line. */
internal class AddressesFieldContent(
    private val state: InternalWizardState,
    private val set: (InternalWizardState) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // singleLine is false and autocorrect is off, so typed line breaks and entries stay in
        // addressesText exactly as entered.
        BrandTextField(
            label = tr("Адреса и сети, по одному в строке"),
            value = state.addressesText,
            onValueChange = { value -> internalWizardContentEdit(set, state) { it.copy(addressesText = value) } },
            errors = state.errors(ProfileField.ADDRESSES),
            singleLine = false,
            keyboardType = KeyboardType.Uri,
            autoCorrect = false,
            minLines = 3,
        )
    }
}
