/*
 * Wraps the sync message and the optional sign-in row in an untitled Section, passing every
 * argument straight through to SyncMessageSection.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.SyncController
import com.obvato.phone.core.DeviceRegistration
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.SyncMessageItem(
    message: String?,
    registration: DeviceRegistration?,
    model: AppModel,
    sync: SyncController?,
    scope: CoroutineScope,
    context: Context,
    eraseError: MutableState<String?>,
) {
    Section {
        // Either message or eraseError.value must be non-null here, because SyncMessageSection
        // asserts it with !!.
        SyncMessageSection(message, registration, model, sync, scope, context, eraseError)
    }
}
