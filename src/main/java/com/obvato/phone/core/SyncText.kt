/*
 * Turns sync state into user-facing status texts. line maps each SyncPhase to one message: it
 * hands Offline reasons to offline and Agreed timestamps to agreed, returns Conflict's own text,
 * and gives an empty string for Off. agreed takes Unix seconds and formats them with L10n.locale,
 * choosing a shorter date when the sync fell today or within the current year.
 */
package com.obvato.phone.core

import java.text.SimpleDateFormat
import java.util.Date

object SyncText {
    fun offline(reason: String): String {
        // Trimming spaces and trailing dots keeps the template's own punctuation single: "
        // timeout. " becomes "timeout". A blank or dots-only reason falls back to the generic
        // sentence.
        val text = reason.trim().trimEnd('.')
        return if (text.isEmpty()) {
            tr("Сайт Контура недоступен, сверка повторится позже")
        } else {
            tr("Сайт Контура недоступен: %s. Сверка повторится позже", text)
        }
    }
    val erasedElsewhere: String
        get() = tr("Данные синхронизации на сайте удалены с другого устройства или в кабинете. Синхронизация на этом компьютере выключена, профили остались. Включите её снова, чтобы выгрузить их.")

    fun line(
        phase: SyncPhase,
        now: Long,
    ): String {
        return when (phase) {
            SyncPhase.Off -> {
                ""
            }
            SyncPhase.Unreadable ->
                tr("Файл синхронизации не разобрался и оставлен как есть")
            SyncPhase.WaitingUpload -> {
                tr("Ждёт выгрузки")
            }
            SyncPhase.SignedOut -> {
                tr("Синхронизация хранится в аккаунте Контура: войдите в аккаунт на вкладке «Лицензия»")
            }
            SyncPhase.NeedsKey -> {
                tr("На сайте есть данные. Введите код восстановления с другого устройства")
            }
            SyncPhase.WrongKey -> {
                tr("Ключ этого устройства не подходит к данным на сайте. Введите код восстановления ещё раз")
            }
            is SyncPhase.Offline -> {
                offline(phase.text)
            }
            is SyncPhase.Conflict -> {
                phase.text
            }
            is SyncPhase.Agreed -> {
                agreed(phase.at, now)
            }
        }
    }
    /**
     * Seconds are Unix seconds, scaled by 1000 to milliseconds for Date; the formatter uses the
     * JVM default time zone.
     */
    private fun format(
        pattern: String,
        seconds: Long,
    ) = SimpleDateFormat(pattern, L10n.locale).format(Date(seconds * 1000))
    private fun sameDay(
        a: Long,
        b: Long,
    ) = format("yyyyMMdd", a) == format("yyyyMMdd", b)
    // "сегодня" compares calendar days, not an elapsed interval: a sync at 23:59 seen at 00:01 is
    // shown with its date, because it was not today.
    fun agreed(
        at: Long,
        now: Long,
    ): String {
        val time = format(tr("HH:mm"), at)
        if (sameDay(at, now)) {
            return tr("Сверено сегодня в %s", time)
        }
        // The year check picks the date form: a sync from earlier this year shows day and month,
        // and one from a previous year also shows the year.
        val pattern =
            if (format("yyyy", at) == format("yyyy", now)) {
                tr("d MMMM")
            } else {
                tr("d MMMM yyyy")
            }
        return tr("Сверено %s в %s", format(pattern, at), time)
    }
}
