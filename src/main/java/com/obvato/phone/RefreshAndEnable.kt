/*
 * Refreshes sync and rechecks the license, then either enables the id or posts the refusal.
 */
package com.obvato.phone

import com.obvato.phone.core.LicenseSync
import java.util.UUID

suspend fun AppModel.refreshAndEnable(sync: LicenseSync, uuid: UUID) {
    sync.refresh()
    license.check()
    // This is read only after the refresh and check.
    if (license.allowsTunnels) {
        enable(uuid)
    } else {
        _note.value = license.refusal()
    }
}
