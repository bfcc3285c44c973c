package com.obvato.phone.core

/**
 * allowsTunnels looks only at enforced and state, never pending or claims.
 */
data class LicenseReport(
    val enforced: Boolean,
    val state: LicenseState,
    val claims: LicenseClaims?,
    val pending: Boolean = false,
) {
    /** false -> открывать туннель нельзя (политика включена и режим не пропускает). */
    val allowsTunnels: Boolean get() = !enforced || state.allowsTunnels
}
