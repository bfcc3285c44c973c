/*
 * Suspending wrapper that calls revoked() on the app model.
 */
package com.obvato.phone

internal suspend fun AppModel.internalTunnelRevoke() = revoked()
