/*
 * Adapts AppModel.setupsChanged into a plain () -> Unit callback.
 */
package com.obvato.phone

internal class SetupsChangedAction(private val receiver: AppModel) : () -> Unit {
    override fun invoke() = receiver.setupsChanged()
}
