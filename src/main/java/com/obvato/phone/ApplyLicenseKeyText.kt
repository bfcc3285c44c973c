package com.obvato.phone

import com.obvato.phone.core.SyncRecoveryCode
import com.obvato.phone.core.tr

// Вставка кода. Сначала проверяем: если это код синхронизации, говорим об этом.
suspend fun AppModel.applyLicenseKeyText(text: String): String? {
    val trimmed = text.trim()
    // A sync recovery code is refused here with a hint, never installed as a licence key.
    val syncCode = SyncRecoveryCode.decode(trimmed).first
    if (syncCode != null) {
        return tr(
            "Это код восстановления синхронизации, а не ключ лицензии: " +
            "войдите в аккаунт и вставьте его при включении синхронизации",
        )
    }
    return license.install(trimmed, emptyList())
}
