/*
 * Models the result of a license check as a closed set of states. Each state decides whether
 * tunnels may open and supplies a localized summary line. Trial and Active hold Unix seconds,
 * which day renders as a date using the L10n locale.
 */
package com.obvato.phone.core

import java.text.SimpleDateFormat
import java.util.Date

sealed interface LicenseState {
    /**
     * The when is exhaustive over every subtype, so adding a state will not compile until it is
     * placed here. Only Active, Perpetual, Trial and Owner permit tunnels.
     */
    val allowsTunnels: Boolean
        get() = when (this) {
            is Active, is Perpetual, is Trial, Owner -> true
            is Expired, Missing, is Invalid, Stale, is UpgradeRequired -> false
        }

    data class UpgradeRequired(val major: Int) : LicenseState

    data object Stale : LicenseState

    data object Missing : LicenseState
    data object Owner : LicenseState
    data class Trial(val until: Long) : LicenseState
    data class Active(val until: Long) : LicenseState
    data class Perpetual(val major: Int) : LicenseState
    data class Expired(val kind: LicenseKind) : LicenseState
    data class Invalid(val reason: String) : LicenseState

    val summary: String
        get() = when (this) {
            Missing -> tr("Нет лицензии")
            is Trial -> tr("Пробный период до %s", day(until))
            is Active -> tr("Подписка до %s", day(until))
            is Perpetual -> tr("Бессрочная лицензия на версию %s.x", major)
            Owner -> tr("Ключ владельца")
            is Expired -> if (kind == LicenseKind.TRIAL) tr("Пробный период закончился")
                          else tr("Подписка закончилась")
            Stale -> tr("Лицензия давно не проверялась на сервере: нужен интернет")
            is UpgradeRequired -> tr("Лицензия куплена на версию %s.x, а это более новая версия", major)
            is Invalid -> reason
        }

    companion object {
        /**
         * Multiplies by 1000 because Date expects milliseconds; for example, 86400 seconds becomes
         * one day after the epoch.
         */
        fun day(seconds: Long): String =
            SimpleDateFormat(tr("d MMMM yyyy"), L10n.locale). // L10n.locale, не systemDefault
                format(Date(seconds * 1000))
    }
}
