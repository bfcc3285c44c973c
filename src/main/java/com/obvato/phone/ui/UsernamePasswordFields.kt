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
            placeholder = tr("Имя пользователя"),
            value = profile.username,
            onValueChange = { value ->
                set(state.edit { it.copy(profile = it.profile.copy(username = value)) })
            },
            regions = state.errors(ProfileField.USERNAME),
        )
        // Setting password to true masks what is typed; edits replace only the password and leave
        // the profile unchanged.
        BrandTextField(
            placeholder = tr("Пароль"),
            value = state.password,
            onValueChange = { value -> set(state.edit { it.copy(password = value) }) },
            regions = state.errors(ProfileField.PASSWORD),
            password = true,
        )
    }
}
