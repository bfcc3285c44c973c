/*
 * Lays out one wizard page as a scrolling list: a heading item built from the step's titles, then
 * the step content from internalWizardContent. The content lambda is remembered against the page
 * snapshot, titles, model and scope, so the list content is rebuilt only when one of them changes.
 * Edits write back through a setter that replaces state.value, and probes start through an
 * InternalWizardProbeStarter bound to the same scope and state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.AppModel
import com.obvato.phone.core.InternalWizardState
import kotlinx.coroutines.CoroutineScope

internal class InternalWizardPage(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val state: MutableState<InternalWizardState>,
) {
    @Composable
    operator fun invoke(page: InternalWizardState) {
        val titles = stepTitles(page.step)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = remember<LazyListScope.() -> Unit>(page, titles, model, scope) {
                {
                    item { with(InternalWizardPageHeading(page, titles)) { invoke() } }
                    internalWizardContent(
                        page,
                        { state.value = it },
                        model,
                        InternalWizardProbeStarter(scope, state),
                    )
                }
            },
        )
    }
}
