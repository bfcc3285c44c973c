package com.obvato.phone.core

/**
 * Two-letter region extracted from locale tags; only parts of exactly two
 * uppercase Latin letters count as a region.
 */
object DirectSetRegion {
    /**
     * The first region found among [tags] (in order), or an empty string
     * when none qualifies.
     */
    fun current(vararg tags: String): String = tags.firstNotNullOfOrNull { region(it) } ?: ""

    /** The last two-uppercase-letter part after the language part, ignoring any `@` modifier. */
    fun region(tag: String): String? {
        // "ru_RU.UTF-8@euro" gives "RU": the parts after "ru" are tried from the end, and "8" and
        // "UTF" fail the two-uppercase-letters test.
        return tag.substringBefore('@')
            .split('_', '-', '.')
            .drop(1) // language part
            .asReversed()
            .firstOrNull { candidate -> candidate.length == 2 && candidate.all { it in 'A'..'Z' } }
    }
}
