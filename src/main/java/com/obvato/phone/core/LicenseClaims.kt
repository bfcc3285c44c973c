package com.obvato.phone.core

import kotlinx.serialization.Serializable

/** Claim set carried by a license token. */
@Serializable
data class LicenseClaims(
    // Claim-set version.
    val v: Int = CURRENT_VERSION,
    // Signing-key id.
    val kid: String,
    // License id.
    val lid: String,
    val type: LicenseKind,
    val hw: List<String> = emptyList(),   // hardware binding
    val dev: String? = null,            // device the token is bound to
    val iat: Long,                      // issued-at
    val exp: Long? = null,              // expiry (null = none)
    val until: Long? = null,
    val major: Int? = null,
) {
    /**
     * Default for v, so claims built or decoded without a version field take this value.
     */
    companion object { const val CURRENT_VERSION = 1 }
}
