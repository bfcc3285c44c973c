package com.obvato.phone.core

import kotlinx.serialization.Serializable

/**
 * Пауза, на которую отдан шлюз.
 */
@Serializable
data class GatewayPause(
    /** Кому отдан шлюз; null или пусто — устройство неизвестно. */
    val holder: String? = null,
    /** До какого момента пауза; null — пока шлюз занят или до ручного включения. */
    val untilMs: Long? = null,
    /** Пауза до ручного включения. */
    val manual: Boolean = false,
) {
    /** Пауза длится, пока шлюз держит другое устройство. */
    val whileHeld: Boolean get() = untilMs == null && !manual

    /**
     * Совпадают ли условия пауз: тот же держатель, тот же режим и срок
     * с точностью до 30 секунд.
     */
    fun sameTerms(other: GatewayPause): Boolean =
        holder == other.holder &&
            manual == other.manual &&
            when {
                // Both without a deadline count as equal; manual was already compared above.
                untilMs == null && other.untilMs == null -> true
                // Strict bound: 12:00:00 and 12:00:29 match, but a gap of exactly 30 000 ms does
                // not.
                untilMs != null && other.untilMs != null ->
                    kotlin.math.abs(untilMs - other.untilMs) < 30_000L
                else -> false
            }

    /** Фраза пользователю о паузе. */
    fun summary(nowMs: Long = System.currentTimeMillis()): String = when {
        // Must stay before the next branch, which would also take a manual pause with no holder.
        // An empty holder is treated like null.
        holder.isNullOrEmpty() && manual ->
            tr(
                "Шлюз дважды подряд закрыл сессию вскоре после входа: " +
                    "этим логином подключено другое устройство. Контур не переподключается, " +
                    "чтобы не выбивать его.",
            )
        holder.isNullOrEmpty() ->
            if (untilMs != null) tr(
                "Шлюз занят другим устройством. Контур подключится сам %s.",
                momentText(untilMs, nowMs),
            ) else tr(
                "Шлюз занят другим устройством. Контур подключится сам, когда оно отключится.",
            )
        // Checked before untilMs; pauses built by of never carry a deadline when manual.
        manual ->
            tr(
                "Шлюз отдан устройству «%s» до ручного включения.", holder,
            )
        untilMs != null ->
            tr(
                "Шлюз отдан устройству «%s» до %s. Потом Контур подключится сам.",
                holder, momentText(untilMs, nowMs, preposition = false),
            )
        else ->
            tr(
                "Шлюз держит «%s». Контур подключится сам, когда оно отключится.",
                holder,
            )
    }

    /** Короткое описание срока паузы. */
    fun shortText(nowMs: Long = System.currentTimeMillis()): String = when {
        // Manual wins over a deadline and a holder, matching summary.
        manual -> tr("до ручного включения")
        untilMs != null -> tr("до %s", momentText(untilMs, nowMs, preposition = false))
        !holder.isNullOrEmpty() -> tr("пока подключено «%s»", holder)
        else -> tr("пока шлюз занят")
    }

    companion object {
        /**
         * Drops untilMs for manual pauses. The constructor does not enforce this.
         */
        fun of(holder: String?, untilMs: Long? = null, manual: Boolean = false): GatewayPause =
            GatewayPause(holder, if (manual) null else untilMs, manual)

        /**
         * Время суток; если момент не в тот же день, что [nowMs], — вместе с датой.
         */
        fun momentText(atMs: Long, nowMs: Long, preposition: Boolean = true): String {
            // Pattern goes through tr, so a translation can change the format. It uses the default
            // time zone, like sameDay.
            val time = java.text.SimpleDateFormat(
                tr("HH:mm"),
                L10n.locale,
            ).format(java.util.Date(atMs))
            // Without the preposition only the bare time is returned, e.g. 14:05, for text that
            // already has its own "до".
            if (sameDay(atMs, nowMs)) return if (preposition) tr("в %s", time) else time
            val date = java.text.SimpleDateFormat(
                tr("d MMMM"),
                L10n.locale,
            ).format(java.util.Date(atMs))
            // Another day gives e.g. 5 марта, 14:05.
            return if (preposition) tr("%s в %s", date, time) else tr("%s, %s", date, time)
        }

        /**
         * Calendar day in the default time zone: 23:59 and 00:01 the next day are different days.
         */
        private fun sameDay(a: Long, b: Long): Boolean {
            val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
            val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
            return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) &&
                ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR)
        }
    }
}
