package com.obvato.phone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Вид лицензии. */
@Serializable
enum class LicenseKind {
    /** Пробная: действует до `until`. */
    @SerialName("trial")
    TRIAL,

    /** Подписка: действует до `until`. */
    @SerialName("subscription")
    SUBSCRIPTION,

    /** Бессрочная: для версий приложения не старше `major`. */
    @SerialName("perpetual")
    PERPETUAL,

    /** Ключ владельца: без сроков. */
    @SerialName("owner")
    OWNER,
}
