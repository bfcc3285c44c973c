/*
 * Submits the typed recovery code to the sync controller and closes the dialog on success.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.SyncController
import com.obvato.phone.core.ServerSyncSetup

internal suspend fun submitRecoveryCode(
    sync: SyncController?,
    typedCode: MutableState<String>,
    dialog: MutableState<SyncDialog?>,
) {
    val syncCtl = sync ?: return
    // Any result other than Enabled leaves the dialog open and the typed code intact, so the user
    // can try again.
    if (syncCtl.acceptRecoveryCode(typedCode.value) is ServerSyncSetup.Enabled) {
        dialog.value = null
        typedCode.value = ""
    }
}
