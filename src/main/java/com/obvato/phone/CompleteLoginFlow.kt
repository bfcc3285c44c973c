/*
 * Finishes sign-in from pasted link text and publishes the result as the license message.
 */
package com.obvato.phone

import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.tr

suspend fun AppModel.completeLoginFlow(sync: LicenseSync, linkText: String) {
    val error = sync.completeLogin(linkText)
    // The flag is true on failure and false on success.
    _licenseMessage.value = if (error != null) {
        tr("Вход не выполнен: %s", error) to true
    } else {
        // A null account leaves the name empty.
        tr("Телефон привязан к аккаунту %s", sync.registration.value.account ?: "") to false
    }
}
