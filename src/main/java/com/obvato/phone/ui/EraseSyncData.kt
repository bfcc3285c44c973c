package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.SyncController

/** Записывает в [eraseError] сообщение об ошибке стирания или null при успехе. */
internal suspend fun eraseSyncData(sync: SyncController?, eraseError: MutableState<String?>) {
    // Without a controller the message stays null, which is recorded as success.
    val message = sync?.deleteServerData()
    eraseError.value = message
}
