/*
 * Builds the client-key section of the exit editor. It derives the public key from the draft's
 * private key. When that yields a value, it shows the key with a copy action; otherwise it shows
 * an error note. A create action puts a newly generated private key into the draft and resets the
 * caller-owned copied flag, so the copy label returns to its default. The preshared key field
 * edits the draft directly, and messages for the preshared and private key fields come from the
 * caller's issues state.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.EditorSetup
import com.obvato.phone.core.FormField
import com.obvato.phone.core.ValidationIssue
import com.obvato.phone.core.WireGuardKeys
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

/** «Ключ клиента» — открытый ключ для копирования, создание, общий ключ. */
@Composable
internal fun LazyItemScope.ExitClientKeyItem(
    context: Context,
    setup: EditorSetup,
    copied: MutableState<Boolean>,
    model: AppModel,
    issues: MutableState<List<ValidationIssue>>,
) {
    Section(
        header = tr("Ключ клиента"),
        footer = tr("Закрытый ключ остаётся на телефоне. На сервере в [Peer] нужен только открытый."),
    ) {
        // This is recomputed on each recomposition from the current draft, so a key made by the
        // create action below shows at once; null means no usable key.
        val publicKey = WireGuardKeys.publicKey(setup.draft.privateKey)
        if (publicKey != null) {
            Column(modifier = Modifier.padding(vertical = 10.dp)) {
                Text(
                    text = tr("Открытый ключ клиента"),
                    color = brandColors.secondaryText,
                    fontSize = 13.sp,
                )
                Text(
                    text = publicKey,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            RowDivider()
            // The caller owns copied, and it stays true until the create action clears it, so the
            // label keeps reading as copied across recompositions.
            val copiedNow = copied.value
            val copyLabel = if (copiedNow) tr("Скопировано") else tr("Скопировать открытый ключ")
            val copyIcon = Icons.Filled.ContentCopy
            // The lambda is keyed on context and publicKey, so it is rebuilt when the key changes
            // and never copies a stale key.
            val onCopy = remember(context, publicKey) {
                {
                    copyToClipboard(context, publicKey)
                    copied.value = true
                }
            }
            ActionRow(label = copyLabel, icon = copyIcon, onClick = onCopy)
        } else {
            NoteText(tr("Ключа клиента нет или он не разбирается."), color = Brand.error)
        }
        RowDivider()
        run {
            val createLabel = tr("Создать новый ключ клиента")
            val keyIcon = Icons.Filled.Key
            ActionRow(label = createLabel, icon = keyIcon) {
                // This replaces the whole draft with a copy in which only privateKey changes, so
                // the preshared key and profile stay as typed.
                setup.draft = setup.draft.copy(privateKey = model.generateKey())
                // Clearing the flag makes the label offer to copy the new key instead of saying it
                // was copied.
                copied.value = false
            }
        }
        run {
            val presharedLabel = tr("Общий ключ (необязательно)")
            BrandTextField(
                label = presharedLabel,
                value = setup.draft.presharedKey,
                onValueChange = { setup.draft = setup.draft.copy(presharedKey = it) },
                errors = issues.value.messages(FormField.PRESHARED_KEY),
                mono = true,
            )
        }
        // Private key errors appear at the end of the section, because this section has no private
        // key text field to show them under.
        for (message in issues.value.messages(FormField.PRIVATE_KEY)) {
            NoteText(message, color = Brand.error)
        }
    }
}
