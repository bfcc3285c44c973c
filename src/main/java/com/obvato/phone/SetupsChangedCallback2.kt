package com.obvato.phone

class SetupsChangedCallback2(private val receiver: AppModel) : () -> Unit {
    override fun invoke() {
        // Behaves exactly like SetupsChangedCallback and forwards straight to the model.
        receiver.setupsChanged()
    }
}
