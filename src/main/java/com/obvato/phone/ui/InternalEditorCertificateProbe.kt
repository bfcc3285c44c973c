package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.forti.CertificateCheck
import com.obvato.phone.forti.GatewayCertificateProbe

/**
 * Проверяет сертификат шлюза профиля и кладёт результат в [check]. Домен берётся из
 * поля [InternalProfile.host] как есть.
 */
suspend fun MutableState<InternalProfile>.probeGatewayCertificate(
    check: MutableState<CertificateCheck>,
) {
    // Read once so host and port come from one profile version, even if edited during the suspend.
    val profile = value
    check.value = GatewayCertificateProbe.run(profile.host, profile.port)
}
