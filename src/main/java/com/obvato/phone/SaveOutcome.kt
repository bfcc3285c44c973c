package com.obvato.phone

import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.ValidationIssue

/** Результат сохранения конфига.
 *
 *  [Saved] — сохранено; [Invalid] — пользовательский конфиг не прошёл проверку
 *  ([issues]); [InvalidInternal] — не прошли проверку внутренние параметры;
 *  [Failed] — сохранение не удалось, [Failed.message] описывает ошибку. */
sealed interface SaveOutcome {
    data object Saved : SaveOutcome
    data class Invalid(val issues: List<ValidationIssue>) : SaveOutcome
    /**
     * Internal parameters are reported as ProfileIssue, kept apart from user config
     * ValidationIssue so callers can tell them apart.
     */
    data class InvalidInternal(val issues: List<ProfileIssue>) : SaveOutcome
    data class Failed(val message: String) : SaveOutcome
}
