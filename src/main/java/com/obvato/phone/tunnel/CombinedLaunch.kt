/*
 * Holds optional exit settings alongside a list of internal gateway configurations.
 */
package com.obvato.phone.tunnel

import com.obvato.phone.core.InternalTunnelConfiguration
import com.obvato.phone.core.TunnelSettings

class CombinedLaunch(
    val exit: TunnelSettings?,
    val gateways: List<InternalTunnelConfiguration>,
)
