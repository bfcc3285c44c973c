/*
 * Shows the license section as one lazy-list item: a Section whose body is built by
 * LicenseSectionContent from the same model, sync, scope, report, status and flags. The note about
 * the phone identifier is passed as footer only while detailsOpen is true. Because detailsOpen is
 * also handed to the body, changing it there adds or removes the note on recomposition.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obvato.phone.AppModel
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope

/** License section item; while the details are open, its footer explains the phone identifier. */
internal class LicenseScreenSectionItem(
    private val detailsOpen: MutableState<Boolean>,
    private val model: AppModel,
    private val sync: LicenseSync?,
    private val scope: CoroutineScope,
    private val report: State<LicenseReport>,
    private val syncStatus: LicenseSyncStatus,
    private val checking: MutableState<Boolean>,
) {
    /** Shows the section with the license contents. */
    @Composable
    fun LazyItemScope.Content() {
        Section(
            footer = if (detailsOpen.value) tr(
                "Идентификатор телефона — хэш номера установки. "
                    + "Сам номер никуда не отправляется."
            ) else null
        ) {
            // A fresh LicenseSectionContent is made on every recomposition, and apply runs its
            // Content inside the section body.
            LicenseSectionContent(model, sync, scope, report, detailsOpen, syncStatus, checking).apply { Content() }
        }
    }
}
