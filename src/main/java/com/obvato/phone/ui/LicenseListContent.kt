/*
 * Wraps the license screen's state and collaborators in an object that can stand in for a
 * lazy-list content lambda, because it implements (LazyListScope) -> Unit. When the list calls it
 * with its scope, invoke hands every held value, followed by that scope, to addLicenseItems.
 * Nothing here reads or changes the state; the MutableState holders are passed through unchanged.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obvato.phone.AppModel
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import kotlinx.coroutines.CoroutineScope

/**
 * sync and registration are nullable and go through as they are; report and notice are read-only
 * State, while the flags and key fields are writable MutableState.
 */
internal class LicenseListContent(
    private val sync: LicenseSync?,
    private val detailsOpen: MutableState<Boolean>,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val report: State<LicenseReport>,
    private val syncStatus: LicenseSyncStatus,
    private val checking: MutableState<Boolean>,
    private val registration: DeviceRegistration?,
    private val context: Context,
    private val signingIn: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val confirmSignOut: MutableState<Boolean>,
    private val notice: State<Pair<String, Boolean>?>,
    private val keyOpen: MutableState<Boolean>,
    private val keyText: MutableState<String>,
    private val keyError: MutableState<String?>,
    private val confirmRemove: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Runs each time the list builds its items, so addLicenseItems always gets the current
     * holders.
     */
    override fun invoke(listScope: LazyListScope) {
        // Arguments are positional, so their order must match the parameters of addLicenseItems,
        // with the list scope last.
        addLicenseItems(
            sync,
            detailsOpen,
            model,
            scope,
            report,
            syncStatus,
            checking,
            registration,
            context,
            signingIn,
            signingOut,
            confirmSignOut,
            notice,
            keyOpen,
            keyText,
            keyError,
            confirmRemove,
            listScope,
        )
    }
}
