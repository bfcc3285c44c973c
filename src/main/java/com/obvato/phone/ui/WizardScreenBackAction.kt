package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.WizardSetup

internal class WizardScreenBackAction(
    private val runner: VpsSetupRunner,
    private val model: AppModel,
    private val stack: MutableList<Dest>,
    private val setup: WizardSetup,
    private val confirmClose: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The stack and confirmClose are shared mutable objects, so changes wizardBack makes to
     * them reach every holder.
     */
    override fun invoke() {
        wizardBack(runner, model, stack, setup, confirmClose)
    }
}
