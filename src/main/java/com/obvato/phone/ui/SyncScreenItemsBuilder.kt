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
    title: String,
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
}
