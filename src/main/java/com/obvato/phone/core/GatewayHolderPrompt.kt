package com.obvato.phone.core

import java.util.UUID

/**
 * Вопрос о шлюзе, который уже занят другим устройством.
 *
 * [holderName] — устройство, которое подключено к шлюзу сейчас.
 */
data class GatewayHolderPrompt(
    val id: UUID,
    val profileName: String,
    val holderName: String,
    val sinceSeconds: Long? = null,
) {
    /**
     * A getter, not a stored value, so tr runs again on every read.
     */
    val title: String
        get() = tr("Шлюз «%s» занят", profileName)

    val message: String
        get() = tr(
            "Под этим логином шлюз пускает одно устройство, " +
                "и сейчас подключено «%s». Если подключиться здесь, оно отключится. " +
                "На сколько поставить его на паузу?",
            holderName,
        )
}
