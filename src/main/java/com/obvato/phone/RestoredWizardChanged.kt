/*
 * Callback that tells the model its setups changed.
 */
package com.obvato.phone

class RestoredWizardChanged(private val receiver: AppModel) : () -> Unit {
    override fun invoke() {
        receiver.setupsChanged()
    }
}
