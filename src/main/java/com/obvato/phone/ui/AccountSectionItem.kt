/*
 * Renders the account part of the license screen as a titled Section for a lazy list item. The
 * class only holds what the account controls need and forwards all of it unchanged to
 * LicenseScreenAccountContent. The three boolean states belong to the caller, so signing-in,
 * signing-out and sign-out confirmation flags survive this item being recomposed.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope

internal class AccountSectionItem(
    private val registration: DeviceRegistration,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val context: Context,
    private val sync: LicenseSync,
    private val signingIn: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val confirmSignOut: MutableState<Boolean>
) {
    /**
     * Секция «Аккаунт» с подсказкой о входе через сайт и о проверке
     * лицензии; кнопки входа и выхода — в AccountSectionContent.
     */
    @Composable
    fun LazyItemScope.Content() {
        Section(
            tr("Аккаунт"),
            tr("«Войти» открывает сайт в системном окне: пароль вводится там, а не в Контуре. Лицензия проверяется на сервере раз в неделю; без связи с ним Контур работает ещё неделю."),
        ) {
            // A new LicenseScreenAccountContent is built on every recomposition. `apply` makes it
            // the receiver, so its Content member is emitted inside the Section body.
            LicenseScreenAccountContent(registration, scope, model, context, sync, signingIn, signingOut, confirmSignOut).apply { Content() }
        }
    }
}
