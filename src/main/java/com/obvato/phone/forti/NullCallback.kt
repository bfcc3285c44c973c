/*
 * A private no-argument function object whose invoke always returns null.
 */
package com.obvato.phone.forti

private object NullCallback : () -> Void? {
    override fun invoke(): Void? = null
}
