package com.obvato.phone

import com.obvato.phone.core.TunnelSettingsCache

/**
 * Инвалидировать кэш.
 */
fun TunnelSettingsCache.invalidateTunnelSettings() = invalidate()
