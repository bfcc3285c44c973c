/*
 * Shows the sync message in the error colour, plus a sign-in row when no account is registered but
 * licenseSync is set.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obvato.phone.AppModel
import com.obvato.phone.SyncController
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SyncMessageSection(
    message: String?,
    registration: DeviceRegistration?,
    model: AppModel,
    sync: SyncController?,
    scope: CoroutineScope,
    context: Context,
    eraseError: MutableState<String?>,
) {
    // message wins over eraseError; if both are null, the !! throws.
    NoteText((message ?: eraseError.value)!!, color = Brand.error)
    // A null registration counts as having no account.
    if (registration?.account == null && model.licenseSync != null) {
        RowDivider()
        ActionRow(
            label = tr("Войти в аккаунт…"),
            icon = Icons.Filled.AccountCircle,
            onClick = remember(sync, scope, model, context) {
                { sync?.clearMessage(); scope.launch { openLoginUrl(model, context) } }
            },
        )
    }
}
