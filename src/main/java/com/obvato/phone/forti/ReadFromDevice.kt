package com.obvato.phone.forti

/**
 * Читать пакеты из свежей [TunnelDevice].
 */
internal suspend fun InternalTunnelRunner.readFromDevice(fresh: TunnelDevice) {
    // Delegates entirely to readFromSystem with the fresh device passed in.
    readFromSystem(fresh)
}
