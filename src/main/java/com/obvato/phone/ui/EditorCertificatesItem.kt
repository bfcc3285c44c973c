package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck

import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list item placing the certificate content in a titled Section. It passes the same state
 * holders on, so edits made there change the editor's state.
 */
internal class EditorCertificatesItem(
    private val scope: CoroutineScope,
    private val certificates: MutableState<String>,
    private val issues: MutableState<List<ProfileIssue>>,
    private val profile: MutableState<InternalProfile>,
    private val check: MutableState<CertificateCheck>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(633124920, p3, -1, "com.obvato.phone.ui.InternalEditorScreen.<anonymous>.<anonymous>.<anonymous> (InternalScreens.kt:338)")
        Section(
            tr("Сертификат шлюза"),
            tr("Шлюз часто отвечает собственным сертификатом. Тогда Контур сверяет его с закреплённым отпечатком."),
        ) {
            // A mask of 0 never passes the content's skip test ((0 and 0x11) is 0, not 0x10), so
            // the content always recomposes with its section.
            EditorCertificatesSectionContent(scope, certificates, issues, profile, check).invoke(this, currentComposer, 0)
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
