/*
 * Suspending wrapper that calls revoked() on the app model and returns its result.
 */
package com.obvato.phone

internal suspend fun AppModel.combinedRevoke() = revoked()
