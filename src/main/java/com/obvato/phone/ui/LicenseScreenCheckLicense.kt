package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel

/** Refreshes the license and checks it again, raising the checking flag meanwhile. */
internal class LicenseScreenCheckLicense(
    private val model: AppModel,
    private val checking: MutableState<Boolean>,
) {
    suspend fun run() {
        checking.value = true
        model.refreshLicense()
        // This runs only after refreshLicense returns, so the check works on the refreshed
        // license.
        model.license.check()
        checking.value = false
    }
}
