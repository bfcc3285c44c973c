/*
 * Draws the name, gateway host and port inputs for the internal wizard, each showing the errors
 * that state holds for its ProfileField. Every edit goes through internalWizardContentEdit with a
 * copy function that replaces one field of the profile, and the new state is passed to set. The
 * handlers are remembered against set and state, so they are rebuilt whenever either of them
 * changes.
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

internal class InternalWizardFieldsContent(
    private val profile: InternalProfile,
    private val set: (InternalWizardState) -> Unit,
    private val state: InternalWizardState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        BrandTextField(
            label = tr("Название, например «Офис»"),
            value = profile.name,
            onValueChange = remember(set, state) { { v: String -> internalWizardContentEdit(set, state) { it.copy(profile = it.profile.copy(name = v)) } } },
            errors = state.errors(ProfileField.NAME),
        )
        // The Uri keyboard type is for a host typed as a name or address.
        BrandTextField(
            label = tr("Адрес шлюза"),
            value = profile.host,
            onValueChange = remember(set, state) { { v: String -> internalWizardContentEdit(set, state) { it.copy(profile = it.profile.copy(host = v)) } } },
            errors = state.errors(ProfileField.HOST),
            keyboardType = KeyboardType.Uri,
        )
        // IntField's onChange takes an Int, so this handler copies the value straight into
        // profile.port with no conversion here.
        IntField(
            label = tr("Порт"),
            value = profile.port,
            errors = state.errors(ProfileField.PORT),
            onChange = remember(set, state) { { v: Int -> internalWizardContentEdit(set, state) { it.copy(profile = it.profile.copy(port = v)) } } },
        )
    }
}
