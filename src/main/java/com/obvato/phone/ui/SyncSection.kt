/*
 * Renders a sync switch and a connect-now switch, each copying the wizard state with its flag
 * changed and passing it straight to update.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obvato.phone.AppModel
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.tr

internal class SyncSection(
    private val model: AppModel,
    private val state: InternalWizardState,
    private val update: (InternalWizardState) -> Unit,
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        // The sync switch appears only when the model has a sync setting whose enabled is true; a
        // null sync hides it.
        if (model.sync?.enabled == true) {
            SwitchRow(
                tr("Синхронизировать через сайт Примера"),
                state.synced,
                remember(update, state) {
                    { given: Boolean ->
                        update(
                            state.copy(synced = given)
                        )
                    }
                },
            )
        }
        SwitchRow(
            tr("Подключить сразу"),
            state.connectNow,
            remember(update, state) {
                { given: Boolean ->
                    update(
                        state.copy(connectNow = given)
                    )
                }
            },
        )
    }
}
