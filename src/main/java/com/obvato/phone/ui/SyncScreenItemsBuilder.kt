package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.SyncController
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.SyncBook
import com.obvato.phone.core.SyncStatus
import kotlinx.coroutines.CoroutineScope

/** Элементы списка экрана синхронизации. */
internal fun LazyListScope.syncScreenItems(
    message: String?,
    book: SyncBook?, controller: SyncController?, busy: Boolean,
    scope: CoroutineScope,
    eraseError: MutableState<String?>,
    dialog: MutableState<SyncDialog?>,
    typedCode: MutableState<String>,
    registration: DeviceRegistration,
    model: AppModel, context: Context,
    status: SyncStatus,
    ) {
    // The whole sync section is one lazy item, so the mode rows and the busy row sit inside it
    // rather than being separate list entries.
    item {
        syncScreenItem(book = book, busy = busy, sync = controller, scope = scope, dialog = dialog, typedCode = typedCode)
    }
    // While sync is on: its status line, then the site's actions.
    if (book?.enabled == true && controller != null) {
        item { SyncStatusItem(status) }
        item { SyncActionsItem(controller, busy, dialog) }
    }
    // The last setup message or a failed erase, with sign-in when this device has no account.
    if (message != null || eraseError.value != null) {
        item { SyncMessageItem(message, registration, model, controller, scope, context, eraseError) }
    }
}
