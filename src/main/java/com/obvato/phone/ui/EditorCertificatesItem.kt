/*
 * Places the gateway-certificate editor inside a titled Section for one lazy list item. It passes
 * the caller's state holders straight through, so field edits and probe results land in the
 * caller's state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.EditorCertificatesItem(
    scope: CoroutineScope,
    certificates: MutableState<String>,
    issues: MutableState<List<ProfileIssue>>,
    profile: MutableState<InternalProfile>,
    check: MutableState<CertificateCheck>,
) {
    Section(
        tr("Сертификат шлюза"),
        tr("Шлюз часто отвечает собственным сертификатом. Тогда Контур сверяет его с закреплённым отпечатком."),
    ) {
        // All five holders are passed by reference, and the content writes to them directly.
        EditorCertificatesSectionContent(scope, certificates, issues, profile, check)
    }
}
