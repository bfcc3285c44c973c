package com.obvato.phone.data

import android.content.Context
import androidx.core.content.edit
import com.obvato.phone.BuildConfig

/** The app's own settings, kept in private shared preferences. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The raw code of the language choice; empty until one is made. */
    val languageChoice: String get() = prefs.getString(LANGUAGE, "").orEmpty()

    fun setLanguageChoice(raw: String) = prefs.edit { putString(LANGUAGE, raw) }

    /** Whether profiles are shown on two lines. */
    val headerLines: Boolean get() = prefs.getBoolean(HEADER_LINES, false)

    fun setHeaderLines(on: Boolean) = prefs.edit { putBoolean(HEADER_LINES, on) }

    /** The encoded target that should be running now, or null. */
    var activeTarget: String?
        get() = prefs.getString(ACTIVE_TARGET, null)
        set(value) = prefs.edit { putString(ACTIVE_TARGET, value) }

    /** The last target that ran, kept for always-on starts. */
    var lastTarget: String?
        get() = prefs.getString(LAST_TARGET, null)
        set(value) = prefs.edit { putString(LAST_TARGET, value) }

    /** The site's address (host, or host:port): BuildConfig.SITE_HOST until [setUrl] sets another. */
    fun url(): String = prefs.getString(SITE, null) ?: BuildConfig.SITE_HOST

    /** The English pages' site: the address [setUrl] set, else BuildConfig.SITE_HOST_EN. */
    fun urlEn(): String = prefs.getString(SITE, null) ?: BuildConfig.SITE_HOST_EN

    fun setUrl(address: String) = prefs.edit { putString(SITE, address) }

    private companion object {
        const val LANGUAGE = "language"
        const val HEADER_LINES = "headerLines"
        const val ACTIVE_TARGET = "activeTarget"
        const val LAST_TARGET = "lastTarget"
        const val SITE = "site"
    }
}
