/*
 * Shows the step heading with a number-of-total counter, which is left out when the step has no
 * number, plus the title and an optional subtitle.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.InternalWizardStep

internal class InternalWizardPageHeading(
    private val page: InternalWizardState,
    private val titles: Pair<String, String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WizardHeading(page.step.number?.let { it to InternalWizardStep.total }, titles.first, titles.second)
    }
}
