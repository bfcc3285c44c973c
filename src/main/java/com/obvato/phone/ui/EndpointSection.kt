/*
 * Edits the VPS endpoint: the host, the port and the server's public key, plus an action that
 * fills the key from the clipboard. Each edit copies the draft's profile with one field changed,
 * wraps it in a new state through state.update and hands it to set. Each field shows its value
 * from the profile passed in and lists the state's errors for its FormField.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

internal class EndpointSection(
    private val profile: ExitProfile,
    private val set: (ExitWizardState) -> Unit,
    private val state: ExitWizardState,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        BrandTextField(tr("Адрес VPS"), profile.endpointHost,
            { set(state.update { d -> d.copy(profile = d.profile.copy(endpointHost = it)) }) },
            errors = state.errors(FormField.ENDPOINT_HOST), keyboardType = KeyboardType.Uri)
        IntField(tr("Порт"), profile.endpointPort,
            state.errors(FormField.ENDPOINT_PORT)) {
            set(state.update { d -> d.copy(profile = d.profile.copy(endpointPort = it)) })
        }
        BrandTextField(tr("Открытый ключ сервера"), profile.serverPublicKey,
            { set(state.update { d -> d.copy(profile = d.profile.copy(serverPublicKey = it)) }) },
            errors = state.errors(FormField.SERVER_PUBLIC_KEY), mono = true)
        RowDivider()
        // The clipboard text is trimmed so a stray newline or spaces do not enter the key, and it
        // replaces the whole current key rather than being appended.
        ActionRow(tr("Вставить ключ из буфера"), Icons.Filled.ContentPaste, onClick = {
            set(state.update { d ->
                d.copy(profile = d.profile.copy(
                    serverPublicKey = clipboardText(context).trim()))
            })
        })
    }
}
