package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.tr

/** Username and password inputs; the password input is masked. */
internal class UsernamePasswordFields(
    private val profile: InternalProfile,
    private val set: (InternalWizardState) -> Unit,
    private val state: InternalWizardState,
) {
    @Composable
    fun ColumnScope.Content() {
        // The username is stored in the profile copy, while the password is kept on the wizard
        // state itself.
        BrandTextField(
            label = tr("Имя пользователя"),
            value = profile.username,
            onValueChange = { value ->
                internalWizardContentEdit(set, state) { it.copy(profile = it.profile.copy(username = value)) }
            },
            errors = state.errors(ProfileField.USERNAME),
        )
        // Setting secret to true masks what is typed; edits replace only the password and leave
        // the profile unchanged.
        BrandTextField(
            label = tr("Пароль"),
            value = state.password,
            onValueChange = { value -> internalWizardContentEdit(set, state) { it.copy(password = value) } },
            errors = state.errors(ProfileField.PASSWORD),
            secret = true,
        )
    }
}
