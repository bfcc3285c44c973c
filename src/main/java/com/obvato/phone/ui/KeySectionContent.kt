/*
 * Draws a collapsible key-entry block inside a column. A clickable header row flips keyOpen. While
 * it is open, a multi-line text field and an Apply row appear. Apply launches
 * model.applyLicenseKey on the given scope with the current text. The returned error is stored in
 * keyError, and the field is cleared when there is none. The text, error and open flag all live in
 * caller-owned MutableState, so typed text is kept while the block is collapsed.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.AppModel
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeySectionContent(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val keyOpen: MutableState<Boolean>,
    private val keyText: MutableState<String>,
    private val keyError: MutableState<String?>
) {
    /** Ключ — раскрываемая строка: по нажатию показываются поле ввода
     *  ключа и «Применить». */
    @Composable
    fun ColumnScope.Content() {
        // Without keys, remember keeps the first lambda, which captures this instance's keyOpen.
        // It toggles the value read at click time, so each tap alternates expand and collapse.
        val onToggle = remember { { keyOpen.value = !keyOpen.value } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Key, contentDescription = null, modifier = Modifier.size(20.dp), tint = Brand.blue)
            Text(tr("Ввести ключ"), modifier = Modifier.weight(1f), color = Brand.blue)
            Icon(
                if (keyOpen.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = Brand.blue,
            )
        }
        // The field and Apply row are composed only while expanded. Collapsing does not reset
        // keyText or keyError.
        if (keyOpen.value) {
            // Editing clears keyError, so an old error disappears as soon as the user types. With
            // a null error, listOfNotNull passes an empty list.
            BrandTextField(
                tr("Вставьте ключ"),
                keyText.value,
                remember { { value: String -> keyText.value = value; keyError.value = null } },
                listOfNotNull(keyError.value),
                true,
                singleLine = false,
                minLines = 3,
            )
            RowDivider()
            // Keyed on scope and model, the lambda reads keyText.value when the coroutine runs,
            // not when it was remembered, so it always submits the latest text.
            val onApply = remember(scope, model) { {
                scope.launch {
                    // A null result means the key was accepted. Any non-null string is shown under
                    // the field as the error.
                    val error = model.applyLicenseKey(keyText.value)
                    keyError.value = error
                    // Поле очищается, только если ключ принят без ошибки.
                    if (keyError.value == null) keyText.value = ""
                }
                // The trailing Unit makes the remembered lambda return Unit instead of the Job
                // from launch, so it fits an onClick callback.
                Unit
            } }
            // Apply stays disabled while the text is empty or whitespace only, so this row never
            // submits a blank key.
            ActionRow(
                label = tr("Применить"),
                enabled = keyText.value.isNotBlank(),
                onClick = onApply,
            )
        }
    }
}
