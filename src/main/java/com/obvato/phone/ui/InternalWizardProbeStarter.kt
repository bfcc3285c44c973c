/*
 * Exposes startInternalWizardProbe as a (Boolean) -> Unit, so page content can start or retry a
 * probe without holding scope or state.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.core.InternalWizardState
import kotlinx.coroutines.CoroutineScope

internal class InternalWizardProbeStarter(
    private val scope: CoroutineScope,
    private val state: MutableState<InternalWizardState>,
) : (Boolean) -> Unit {
    override fun invoke(retry: Boolean) = startInternalWizardProbe(scope, state, retry)
}
