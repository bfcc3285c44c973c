/*
 * Turns a license report and the current time in seconds into an optional banner. A missing,
 * unenforced or pending report shows nothing, and so do perpetual and owner licenses and a
 * subscription with more than REMINDER_DAYS left. A trial gives an info banner and a subscription
 * near its end gives a warning. Each stopped state goes through blocked.
 */
package com.obvato.phone.core

import kotlin.math.ceil

/**
 * Баннер о состоянии лицензии. [Companion.of] даёт null, когда показывать нечего.
 */
data class LicenseBanner(val tone: Tone, val title: String, val detail: String?) {

    /** Насколько надо тревожиться. */
    enum class Tone { INFO, WARNING, BLOCKED }

    companion object {
        /**
         * The window is 14 × 86,400 = 1,209,600 seconds.
         */
        const val REMINDER_DAYS = 14

        /**
         * The now value must be in the same seconds as state.until.
         */
        fun of(report: LicenseReport?, now: Long): LicenseBanner? {
            if (report == null || !report.enforced || report.pending) return null
            return when (val state = report.state) {
                is LicenseState.Trial -> LicenseBanner(
                    Tone.INFO, tr("Пробный период: осталось %s", days(state.until - now)), null,
                )
                is LicenseState.Active -> {
                    val left = state.until - now
                    // With 3 days left, 259,200 ≤ 1,209,600 and a warning appears. With 15 days
                    // left there is no banner. An already passed end also warns.
                    if (left <= REMINDER_DAYS * 86_400L)
                        LicenseBanner(
                            Tone.WARNING, tr("Подписка закончится через %s", days(left)),
                            tr("Продлите её, чтобы подключения не остановились."),
                        )
                    else null
                }
                is LicenseState.Perpetual, LicenseState.Owner -> null
                LicenseState.Missing -> blocked(
                    state,
                    tr("Введите ключ на вкладке «Лицензия» в настройках."),
                )
                is LicenseState.Invalid ->
                    blocked(
                        state,
                        tr("Введите действующий ключ на вкладке «Лицензия» в настройках."),
                    )
                is LicenseState.Expired -> if (state.kind == LicenseKind.TRIAL)
                    blocked(
                        state,
                        tr("Купите подписку или бессрочную лицензию, чтобы включить подключения."),
                    )
                else
                    blocked(state, tr("Продлите подписку, чтобы включить подключения."))
                LicenseState.Stale ->
                    blocked(state, tr("Подключите телефон к интернету: Контур проверит лицензию сам."))
                is LicenseState.UpgradeRequired ->
                    blocked(
                        state,
                        tr("Купите обновление лицензии или вернитесь на версию %s.x.", state.major),
                    )
            }
        }

        /** «Подключения остановлены: <сводка>», первая буква сводки — строчная. */
        private fun blocked(state: LicenseState, detail: String): LicenseBanner {
            val comment = state.summary.replaceFirstChar { it.lowercase() }
            return LicenseBanner(
                Tone.BLOCKED,
                tr("Подключения остановлены: %s", comment),
                detail,
            )
        }

        fun days(seconds: Long): String {
            // Rounds up and shows at least one day. For example, 90,000 s is 1.04 days and shows
            // as 2. Zero or negative seconds show 1.
            val d = ceil(seconds / 86_400.0).toInt().coerceAtLeast(1)
            // In Russian, 21 takes «день» and 12 takes «дней».
            return "$d ${L10n.plural(d, "день", "дня", "дней", "day", "days")}"
        }
    }
}
