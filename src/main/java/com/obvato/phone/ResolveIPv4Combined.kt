/*
 * Exposes the model's IPv4 lookup as a host-to-address function returning null possibly.
 */
package com.obvato.phone

class ResolveIPv4Combined(private val receiver: AppModel) : (String) -> String? {
    override fun invoke(host: String): String? {
        return receiver.resolveIPv4(host)
    }
}
