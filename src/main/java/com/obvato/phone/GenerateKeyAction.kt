/*
 * Adapts AppModel.generateKey into a no-argument function returning the key.
 */
package com.obvato.phone

internal class GenerateKeyAction(private val receiver: AppModel) : () -> String {
    override fun invoke(): String = receiver.generateKey()
}
