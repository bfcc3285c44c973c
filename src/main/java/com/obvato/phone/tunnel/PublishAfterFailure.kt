/*
 * Delegates directly to stopAfterFailure with the same run and snapshot.
 */
package com.obvato.phone.tunnel

internal suspend inline fun CombinedTunnelController.publishAfterFailure(
    run: CombinedTunnelController.Run,
    snapshot: TunnelState,
) = stopAfterFailure(run, snapshot)
