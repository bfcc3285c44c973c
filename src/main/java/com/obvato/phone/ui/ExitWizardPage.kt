/*
 * Renders one step of the exit-server wizard as a scrolling column: a heading with the step's
 * titles and optional progress, then the step's items from wizardContent. Its callbacks write new
 * states into setup.state, reset the runner before switching to the VPS path, or close wizard
 * setup and replace the top of the shared stack with the internal wizard.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.AppModel
import com.obvato.phone.WizardSetup
import com.obvato.phone.core.ExitWizardState

/** Страница шага визарда: заголовок с прогрессом и содержимое шага. */
internal class ExitWizardPage(
    private val model: AppModel,
    private val context: Context,
    private val control: VpsRunControl,
    private val setup: WizardSetup,
    private val runner: VpsSetupRunner,
    private val stack: MutableList<Dest>,
) : @Composable (ExitWizardState) -> Unit {
    @Composable
    override fun invoke(state: ExitWizardState) {
        val steps = stepTitles(state.step)
        // Progress exists only when the state has a step number; with none, the heading receives
        // null instead of a number-and-total pair.
        val progress: Pair<Int, Int>?
        val n = state.stepNumber
        if (n != null) {
            progress = n to state.stepTotal
        } else {
            progress = null
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            item { WizardHeading(progress, steps.first, steps.second) }

            // modify reads setup.state when it is called, not the state captured by this
            // composition, so a transform always applies to the latest value.
            wizardContent(
                model = model,
                state = state,
                set = { next -> setup.state = next },
                modify = { transform ->
                    setup.state = transform(setup.state)
                },
                context = context,
                vps = control,
                switchToVps = {
                    runner.reset()
                    setup.state = setup.state.switchToVps()
                },
                openInternal = {
                    model.closeWizardSetup()
                    stack[stack.lastIndex] = Dest.InternalWizard
                },
            )
        }
    }
}
