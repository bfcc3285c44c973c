/*
 * Starts the runner's supervision by suspending in supervise until it returns.
 */
package com.obvato.phone.forti

internal suspend fun InternalTunnelRunner.startSupervising() {
    supervise()
}
