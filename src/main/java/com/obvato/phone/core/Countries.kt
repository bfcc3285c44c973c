/*
 * Maps two-letter country codes to localized names and flag emoji. Codes are trimmed and
 * upper-cased before use, and unknown or malformed codes give null.
 */
package com.obvato.phone.core

/**
 * Минимальный справочник: код страны → название. Неизвестный код даёт null.
 */
object Countries {
    // Строится заново при каждом обращении, чтобы tr() брал текущую локализацию.
    private val names: Map<String, String>
        get() = mapOf(
    "AE" to tr("ОАЭ"), "AM" to tr("Армения"),
    "AT" to tr("Австрия"), "AU" to tr("Австралия"), "BE" to tr("Бельгия"),
    "BG" to tr("Болгария"), "BR" to tr("Бразилия"), "CA" to tr("Канада"),
    "CH" to tr("Швейцария"), "CY" to tr("Кипр"), "CZ" to tr("Чехия"),
    "DE" to tr("Германия"), "DK" to tr("Дания"), "EE" to tr("Эстония"),
    "ES" to tr("Испания"), "FI" to tr("Финляндия"), "FR" to tr("Франция"),
    "GB" to tr("Великобритания"), "GE" to tr("Грузия"), "GR" to tr("Греция"),
    "HK" to tr("Гонконг"), "HU" to tr("Венгрия"), "IE" to tr("Ирландия"),
    "IL" to tr("Израиль"), "IN" to tr("Индия"), "IS" to tr("Исландия"),
    "IT" to tr("Италия"), "JP" to tr("Япония"), "KR" to tr("Южная Корея"),
    "KZ" to tr("Казахстан"), "LT" to tr("Литва"), "LU" to tr("Люксембург"),
    "LV" to tr("Латвия"), "MD" to tr("Молдова"), "MX" to tr("Мексика"),
    "NL" to tr("Нидерланды"), "NO" to tr("Норвегия"), "PL" to tr("Польша"),
    "PT" to tr("Португалия"), "RO" to tr("Румыния"), "RS" to tr("Сербия"),
    "RU" to tr("Россия"), "SE" to tr("Швеция"), "SG" to tr("Сингапур"),
    "SK" to tr("Словакия"), "TR" to tr("Турция"), "TW" to tr("Тайвань"),
    "UA" to tr("Украина"), "US" to tr("США"), "UZ" to tr("Узбекистан"),
    )

    /** Эмодзи-флаг по ISO-коду страны (два латинских символа). */
    fun flag(code: String): String? {
        // Normalizing first means " de " and "DE" yield the same flag.
        val c = code.trim().uppercase()
        // Only exactly two Latin letters form a regional-indicator pair. Anything else, including
        // empty input, gives null.
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return null
        // This offset maps 'A' (65) to U+1F1E6, the regional indicator A. For example, 'D' becomes
        // 0x1F1E6 + 3.
        val base = 0x1F1E6 - 'A'.code
        // Each code point lies above U+FFFF, so toChars yields a surrogate pair. "DE" gives two
        // indicators that render as one flag.
        return c.map { ch -> String(Character.toChars(base + ch.code)) }.joinToString("")
    }

    /**
     * Uses the same normalization as flag. The map is rebuilt on every call, so the name follows
     * the current translation.
     */
    fun name(code: String): String? = names[code.trim().uppercase()]

    /** Отсортированный по названию список всех стран: (код, название). */
    fun common(): List<Pair<String, String>> =
        names.entries.sortedBy { it.value }.map { it.key to it.value }
}
