/*
 * Renders a multi-line text field, at least two lines tall, bound to the wizard's raw domainsText,
 * showing DOMAINS errors and sending each edit through internalWizardContentEdit.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr

internal class DomainsFieldSection(
    private val state: InternalWizardState,
    private val update: (InternalWizardState) -> Unit,
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        BrandTextField(
            tr("Домены, по одному в строке"), state.domainsText,
            remember(update, state) {
                { v: String ->
                    internalWizardContentEdit(update, state) {
                        // Stores the raw text unchanged; nothing is split or checked here, so
                        // blank lines or an empty string are kept as typed.
                        it.copy(domainsText = v)
                    }
                }
            },
            state.errors(ProfileField.DOMAINS),
            keyboardType = KeyboardType.Uri,
            singleLine = false,
            minLines = 2,
        )
    }
}
