/*
 * Wraps internalWizardBack as a function object, so the back handler carries its stack and wizard
 * state.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.core.InternalWizardState

internal class InternalWizardBackAction(
    private val stack: MutableList<Dest>,
    private val state: MutableState<InternalWizardState>,
) : () -> Unit {
    override fun invoke() = internalWizardBack(stack, state)
}
