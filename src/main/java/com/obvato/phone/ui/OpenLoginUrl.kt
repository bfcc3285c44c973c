/*
 * Asks the model for a login link and opens it in the given context; when no link comes back,
 * nothing happens.
 */
package com.obvato.phone.ui

import android.content.Context
import com.obvato.phone.AppModel

/** Если ссылка получена — открывает её. */
internal suspend fun openLoginUrl(model: AppModel, context: Context) {
    val url = model.loginUrl()
    url?.let { openUrl(context, it) }
}
