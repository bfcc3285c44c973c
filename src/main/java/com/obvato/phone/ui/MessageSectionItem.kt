/*
 * Shows a license message as its own section, tinted with Brand.error when isError is true and
 * Brand.connected otherwise. A "Hide" action below asks the model to clear the message.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obvato.phone.AppModel
import com.obvato.phone.core.tr

internal class MessageSectionItem(
    private val text: String,
    private val isError: Boolean,
    private val model: AppModel
) {
    /** Сообщение о лицензии отдельной секцией: «Скрыть» убирает его. */
    @Composable
    fun LazyItemScope.Content() {
        Section {
            NoteText(text, if (isError) Brand.error else Brand.connected)
            RowDivider()
            // Remembered per model only, since hiding does not depend on the text or isError.
            val onHide = remember(model) { { model.clearLicenseMessage() } }
            ActionRow(tr("Скрыть"), onClick = onHide)
        }
    }
}
