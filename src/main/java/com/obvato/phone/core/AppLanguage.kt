package com.obvato.phone.core

enum class AppLanguage(val code: String) {
    RU("ru"),
    EN("en");

    /**
     * A null or empty system language resolves to EN; matching ignores case.
     */
    companion object {
        /** Язык по умолчанию: русский только для русскоязычной системы, иначе английский. */
        fun resolve(systemLanguage: String?): AppLanguage =
            if ((systemLanguage ?: "").lowercase().startsWith("ru")) RU else EN
    }
}
