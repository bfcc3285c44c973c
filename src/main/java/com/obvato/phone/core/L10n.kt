package com.obvato.phone.core

import java.util.Locale

/** Перевод строки под текущий язык с подстановкой аргументов: [L10n.format]. */
fun tr(key: String, vararg args: Any?): String = L10n.format(key, *args)

/**
 * Локализация приложения.
 *
 * Исходники остаются русскими — они же служат ключами. Для русского интерфейса эта функция
 * возвращает строку как есть, для прочих языков ищет перевод в [english]. Отсутствующий
 * ключ никогда не даёт пустую надпись — падаем на русский и видим непереведённое место.
 */
object L10n {

    /** Текущий язык. */
    @Volatile
    var current: AppLanguage = AppLanguage.RU

    /** Таблица ключ → английский текст. */
    @Volatile
    private var english: Map<String, String> = emptyMap()

    /** Подключить таблицу переводов. */
    fun install(english: Map<String, String>) {
        // Swaps the whole map reference, so each reader sees either the old table or the new one.
        this.english = english
    }

    /** Перевод строки под текущий язык. */
    fun translate(key: String): String =
        if (current == AppLanguage.RU) key else (english[key] ?: key)

    /**
     * Перевод с подстановкой аргументов: `format("%d секунд", n)`.
     *
     * Если подстановка не удалась, возвращается переведённый шаблон как есть.
     */
    fun format(key: String, vararg args: Any?): String {
        val template = translate(key)
        // With no args or no '%', the template is returned unformatted, so a lone '%' in text
        // cannot make format throw.
        if (args.isEmpty() || !template.contains('%')) return template
        // If the specifiers and args don't match, the translated template comes back with its
        // placeholders unfilled.
        return runCatching { template.format(locale, *args) }.getOrDefault(template)
    }

    /** Локаль текущего языка для форматирования. */
    val locale: Locale get() = Locale.forLanguageTag(current.code)

    /**
     * Форма множественного числа по правилам языка.
     *
     * Русский согласует слово с числом в трёх формах: «день», «дня», «дней». Английский —
     * всего в двух: «day», «days». Выбираем правильную, иначе на английском получилось бы
     * «1 days».
     */
    fun plural(
        count: Int,
        one: String,
        few: String,
        many: String,
        englishOne: String,
        englishMany: String,
    ): String {
        if (current == AppLanguage.EN) return if (count == 1) englishOne else englishMany
        // The 11–19 check comes first, so 11, 12 and 112 take "дней". Otherwise 21 → "день", 23 →
        // "дня" and 25 → "дней".
        val tens = count % 100
        val units = count % 10
        return when {
            tens in 11..19 -> many
            units == 1 -> one
            units in 2..4 -> few
            else -> many
        }
    }
}
