/*
 * Wraps the optional realm input in a collapsible section with a translated title. The field reads
 * realm from the profile passed in. Each edit instead copies the profile held in the wizard state,
 * replaces only realm, and goes through internalWizardContentEdit.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr

/** Collapsible section holding the optional realm field. */
internal class DisclosureContent(
    private val profile: InternalProfile,
    private val set: (InternalWizardState) -> Unit,
    private val state: InternalWizardState,
) {
    @Composable
    fun ColumnScope.Content() {
        Disclosure(tr("Дополнительно")) {
            // Errors shown here are those recorded in state for ProfileField.REALM.
            BrandTextField(
                label = tr("Область входа (необязательно)"),
                value = profile.realm,
                onValueChange = { value ->
                    internalWizardContentEdit(set, state) { it.copy(profile = it.profile.copy(realm = value)) }
                },
                errors = state.errors(ProfileField.REALM),
            )
        }
    }
}
