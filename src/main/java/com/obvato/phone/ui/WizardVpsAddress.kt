/*
 * A single text field edits the VPS host held in the draft profile.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

/** Server details — the VPS address. */
@Composable
fun ColumnScope.WizardVpsAddress(
    profile: ExitProfile, onChange: (ExitWizardState) -> Unit, state: ExitWizardState,
) {
    // Each edit nests the new host inside profile via state.update and passes the resulting state
    // to onChange; the errors shown are those recorded for ENDPOINT_HOST.
    BrandTextField(
        label = tr("Адрес VPS"),
        value = profile.endpointHost,
        onValueChange = { v -> onChange(state.update { it.copy(profile = it.profile.copy(endpointHost = v)) }) },
        errors = state.errors(FormField.ENDPOINT_HOST),
        keyboardType = KeyboardType.Uri,
    )
}
