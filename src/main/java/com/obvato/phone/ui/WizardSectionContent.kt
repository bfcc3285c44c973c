/*
 * Shows an optional shared-key field inside a collapsible block and sends each edit back through
 * the set callback as a new wizard state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

/**
 * Содержимое раздела мастера: необязательный общий ключ
 * в раскрывающемся блоке «Дополнительно».
 */
@Composable
internal fun ColumnScope.WizardSectionContent(
    draft: ExitDraft,
    set: (ExitWizardState) -> Unit,
    state: ExitWizardState,
) {
    Disclosure(tr("Дополнительно")) {
        // Each edit copies only presharedKey into the state passed in, and errors are read for
        // FormField.PRESHARED_KEY alone.
        BrandTextField(
            tr("Общий ключ (необязательно)"),
            draft.presharedKey,
            { value -> set(state.update { it.copy(presharedKey = value) }) },
            state.errors(FormField.PRESHARED_KEY), secret = true,
        )
    }
}
