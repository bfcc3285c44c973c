/*
 * Suspending wrapper that loads the license before a connect.
 */
package com.obvato.phone

internal suspend fun AppModel.loadLicenseForConnect() = license.load()
