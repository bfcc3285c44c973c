/*
 * Wraps the model's IPv4 lookup as a function; its result may be null.
 */
package com.obvato.phone

class ResolveIPv4Exit(private val receiver: AppModel) : (String) -> String? {
    override fun invoke(host: String): String? {
        return receiver.resolveIPv4(host)
    }
}
