package com.obvato.phone.core

/**
 * Чистая проверка лицензии: отзыв, привязка к компьютеру, часы и сроки.
 * Время передаёт вызывающий.
 */
object LicenseEvaluator {

    /** Допустимое расхождение часов, в секундах. */
    const val CLOCK_SKEW: Long = 5 * 60

    /**
     * Вычислить состояние лицензии.
     *
     * Текущее время `now` передаёт вызывающий; сам метод ничего не читает.
     */
    fun evaluate(
        token: LicenseToken?,
        hardwareId: String?,
        appMajor: Int,
        now: Long,
        lastSeen: Long? = null,
        revoked: Set<String> = emptySet(),
    ): LicenseState {
        if (token == null) return LicenseState.Missing
        val claims = token.claims
        // Revocation is checked first, so it overrides every other outcome, owner keys included.
        if (claims.lid in revoked) {
            return LicenseState.Invalid(tr("Ключ отозван"))
        }
        if (claims.hw.isEmpty()) {
            if (claims.type != LicenseKind.OWNER) {
                return LicenseState.Invalid(tr("Ключ не привязан к компьютеру"))
            }
            // Ключ владельца может быть ни к чему не привязан.
        } else if (hardwareId == null || hardwareId !in claims.hw) {
            return LicenseState.Invalid(tr("Ключ выдан для другого компьютера"))
        }
        // Owner keys skip the clock and expiry checks below.
        if (claims.type == LicenseKind.OWNER) {
            return LicenseState.Owner
        }

        // Ключ из будущего или наблюдение позже текущего времени значат, что часы
        // сбиты или переведены назад.
        if (claims.iat > now + CLOCK_SKEW) {
            return LicenseState.Invalid(tr("Часы компьютера отстают: проверьте дату и время"))
        }
        if (lastSeen != null && lastSeen > now + CLOCK_SKEW) {
            return LicenseState.Invalid(tr("Часы компьютера переведены назад: проверьте дату и время"))
        }

        // Every non-owner key needs exp, a perpetual one included.
        val exp = claims.exp
            ?: return LicenseState.Invalid(tr("Ключ неполный: нет срока проверки"))
        val state: LicenseState = when (claims.type) {
            LicenseKind.OWNER -> return LicenseState.Owner
            LicenseKind.TRIAL, LicenseKind.SUBSCRIPTION -> {
                val until = claims.until
                    ?: return LicenseState.Invalid(tr("Ключ неполный: нет срока"))
                // until is exclusive: when now equals until, the key is already Expired.
                if (now >= until) return LicenseState.Expired(claims.type)
                if (claims.type == LicenseKind.TRIAL) LicenseState.Trial(until)
                else LicenseState.Active(until)
            }
            LicenseKind.PERPETUAL -> {
                val major = claims.major
                    ?: return LicenseState.Invalid(tr("Ключ неполный: нет версии"))
                // Example: a key for major 3 works for 3.x and earlier, while 4.0 requires an
                // upgrade.
                if (appMajor > major) return LicenseState.UpgradeRequired(major)
                LicenseState.Perpetual(major)
            }
        }
        // После срока проверки ключ устаревает, даже если остальное в порядке.
        return if (now >= exp) LicenseState.Stale else state
    }

    /**
     * Оценить ключ, переданный строкой: пустая строка — нет ключа, неразборчивая —
     * [LicenseState.Invalid].
     */
    fun evaluate(
        text: String?,
        keyring: LicenseKeyring,
        hardwareId: String?,
        appMajor: Int,
        now: Long,
        lastSeen: Long? = null,
        revoked: Set<String> = emptySet(),
    ): LicenseState {
        // An empty string means no key, not an unreadable one.
        if (text.isNullOrEmpty()) return LicenseState.Missing
        return try {
            evaluate(LicenseToken.parse(text, keyring), hardwareId, appMajor, now, lastSeen, revoked)
        } catch (error: LicenseTokenException) {
            LicenseState.Invalid(error.error.message)
        }
    }

    /**
     * Ближайшая граница, после которой [evaluate] даст иной ответ: `exp`, а для
     * триала и подписки ещё и `until`. `null` для ключа владельца или если
     * границ нет.
     */
    fun nextDeadline(token: LicenseToken): Long? {
        val claims = token.claims
        if (claims.type == LicenseKind.OWNER) return null
        // Example: exp 500 and until 400 give 400. For perpetual keys, until is ignored.
        return listOfNotNull(claims.exp, if (claims.type == LicenseKind.PERPETUAL) null else claims.until).minOrNull()
    }

    /**
     * Старший номер версии приложения. Непонятный формат читается как 0.
     */
    fun major(version: String): Int = version.substringBefore('.').toIntOrNull() ?: 0
}
