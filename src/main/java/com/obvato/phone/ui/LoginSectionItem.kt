/*
 * Draws the login section of a lazy list as three text fields, each bound to caller-owned mutable
 * state. Username and realm are written back by replacing the shared profile with a copy, while
 * the password is kept in its own state holder, apart from the profile. Each field shows the
 * messages picked from the shared issue list for its own field key.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** Секция «Вход»: имя пользователя, пароль и область входа. */
internal class LoginSectionItem(
    private val hasPassword: Boolean,
    private val profile: MutableState<InternalProfile>,
    private val issues: MutableState<List<ProfileIssue>>,
    private val password: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Section(
            tr("Вход"),
            tr("Вход по одноразовому коду (2FA) пока не поддерживается."),
        ) {
            BrandTextField(
                label = tr("Имя пользователя"),
                value = profile.value.username,
                onValueChange = { profile.value = profile.value.copy(username = it) },
                errors = issues.value.messages(ProfileField.USERNAME),
            )
            BrandTextField(
                label = if (hasPassword)
                    tr("Пароль (пусто — не менять)") else tr("Пароль"),
                value = password.value,
                onValueChange = { password.value = it },
                errors = issues.value.messages(ProfileField.PASSWORD),
                secret = true,
            )
            BrandTextField(
                label = tr("Область входа (необязательно)"),
                value = profile.value.realm,
                onValueChange = { profile.value = profile.value.copy(realm = it) },
                errors = issues.value.messages(ProfileField.REALM),
            )
        }
    }
}
