/*
 * Passes a message unchanged to the tunnel controller's log.
 */
package com.obvato.phone

import com.obvato.phone.tunnel.TunnelController

internal fun TunnelController.internalTunnelLog(message: String) = log(message)
