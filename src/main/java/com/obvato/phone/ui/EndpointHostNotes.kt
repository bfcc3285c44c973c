/*
 * Shows each validation message stored for the endpoint host field as an error-coloured note, and
 * shows nothing when that list is empty.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField

internal class EndpointHostNotes(private val state: ExitWizardState) {
    @Composable
    fun ColumnScope.Content() {
        state.errors(FormField.ENDPOINT_HOST).forEach {
            NoteText(it, color = Brand.error)
        }
    }
}
