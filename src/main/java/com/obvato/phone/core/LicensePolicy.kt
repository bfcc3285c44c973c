/*
 * Turns license enforcement on only when keyring.isEmpty() returns false; otherwise nothing is
 * enforced.
 */
package com.obvato.phone.core

class LicensePolicy(
    val keyring: LicenseKeyring,
    val hardwareId: String?,
) {
    val enforced: Boolean
        get() = !keyring.isEmpty()
}
