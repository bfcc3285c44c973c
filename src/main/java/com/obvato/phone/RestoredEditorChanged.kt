package com.obvato.phone

class RestoredEditorChanged(private val receiver: AppModel) : () -> Unit {
    override fun invoke() {
        // Behaves exactly like RestoredWizardChanged and forwards straight to the model.
        receiver.setupsChanged()
    }
}
