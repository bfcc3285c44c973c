package com.obvato.phone

/**
 * Язык интерфейса: «как в системе» или явный выбор.
 * Хранится строкой-кодом; неизвестный код читается как SYSTEM.
 */
enum class LanguageChoice(val raw: String) {
    SYSTEM("system"),
    RU("ru"),
    EN("en"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match. Unknown or empty codes fall back to SYSTEM.
         */
        fun of(raw: String): LanguageChoice =
            entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
