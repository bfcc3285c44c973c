/*
 * Renders the wizard's bottom bar from a snapshot of the step, the certificate check and the save
 * flag, and sends the primary button through onPrimary. The bar shows busy while saving or while
 * the certificate probe is still Checking. It offers a skip hint only after a Failed probe that
 * the state has not already skipped, and skipping replaces the state with skipProbe(). Back is
 * delegated to an InternalWizardBackAction.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.obvato.phone.AppModel
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.InternalWizardStep
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck
import kotlinx.coroutines.CoroutineScope

internal class InternalWizardBarContent(
    private val probe: CertificateCheck,
    private val step: InternalWizardStep,
    private val primaryTitle: String,
    private val stack: MutableList<Dest>,
    private val model: AppModel,
    private val unpinned: CertificateCheck.Unknown?,
    private val configuration: State<ContourConfiguration>,
    private val scope: CoroutineScope,
    private val retry: Boolean,
    private val primaryEnabled: Boolean,
    private val saving: MutableState<Boolean>,
    private val state: MutableState<InternalWizardState>,
) {
    @Composable
    operator fun invoke() {
        WizardBar(
            primaryTitle = primaryTitle,
            busy = saving.value || probe == CertificateCheck.Checking,
            confirm = step == InternalWizardStep.REVIEW,
            onBack = remember(stack) { InternalWizardBackAction(stack, state) },
            onPrimary = { onPrimary(step, unpinned, retry, model, saving, state, stack, configuration, scope) },
            primaryEnabled = primaryEnabled,
            hint = if (probe is CertificateCheck.Failed && !state.value.probeSkipped) tr("Пропустить проверку") else null,
            onSkip = { state.value = state.value.skipProbe() },
        )
    }

    // Finishes on review, trusts an unpinned certificate, retries a failed probe, or moves to the next step.
    private fun onPrimary(
        step: InternalWizardStep,
        unknown: CertificateCheck.Unknown?,
        retry: Boolean,
        model: AppModel,
        saving: MutableState<Boolean>,
        state: MutableState<InternalWizardState>,
        stack: MutableList<Dest>,
        configuration: State<ContourConfiguration>,
        scope: CoroutineScope,
    ) {
        // Branch order matters: an unknown certificate is trusted before retry is looked at, so
        // when both apply, trusting wins over re-probing.
        if (step == InternalWizardStep.REVIEW) {
            finishInternalWizard(model, saving, state, stack)
        } else if (step == InternalWizardStep.CERTIFICATE && unknown != null) {
            // The digest is stored before advancing, so advanceInternalWizard works on a state
            // that already holds the trusted certificate.
            state.value = state.value.trust(unknown.digest)
            advanceInternalWizard(state, configuration, scope)
        } else if (step == InternalWizardStep.CERTIFICATE && retry) {
            // Re-runs the probe with retry set to true and does not call advanceInternalWizard, so
            // the wizard advances only on a later press.
            startInternalWizardProbe(scope, state, true)
        } else {
            advanceInternalWizard(state, configuration, scope)
        }
    }
}
