package com.obvato.phone.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.text.format.DateUtils
import com.obvato.phone.core.tr

/** How long ago [ms] (epoch milliseconds) was, to the second: "5 minutes ago". */
fun relativeTime(ms: Long): String =
    DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()

/** A byte count in binary units: 512 Б, 1.5 КБ, 20.0 МБ, 1.25 ГБ. */
fun byteCount(bytes: Long): String = when {
    bytes < 1024 -> tr("%d Б", bytes)
    bytes < 1024 * 1024 -> tr("%.1f КБ", bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> tr("%.1f МБ", bytes / (1024.0 * 1024))
    else -> tr("%.2f ГБ", bytes / (1024.0 * 1024 * 1024))
}

/** The installed version name; blank when the system gives none. */
fun versionText(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

/** Puts [text] on the clipboard; a [sensitive] clip is marked so the system hides its preview. */
fun copyToClipboard(context: Context, text: String, sensitive: Boolean = false) {
    val clip = ClipData.newPlainText("Contour", text)
    if (sensitive) {
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    }
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
}

/** The clipboard's first item as text; empty when the clipboard holds nothing. */
fun clipboardText(context: Context): String =
    context.getSystemService(ClipboardManager::class.java).primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
