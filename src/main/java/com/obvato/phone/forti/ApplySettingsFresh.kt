package com.obvato.phone.forti

/**
 * Перечитать параметры из свежей [TunnelDevice].
 */
private suspend fun InternalTunnelRunner.applySettingsFresh(fresh: TunnelDevice) {
    // Delegates entirely to readFromSystem with the fresh device passed in.
    readFromSystem(fresh)
}
