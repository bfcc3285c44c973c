/*
 * Adapts TunnelSettingsCache.invalidate into a () -> Unit callback, one invalidation per call.
 */
package com.obvato.phone

import com.obvato.phone.core.TunnelSettingsCache

internal class TunnelSettingsInvalidator(
    private val receiver: TunnelSettingsCache,
) : () -> Unit {
    override fun invoke() = receiver.invalidate()
}
