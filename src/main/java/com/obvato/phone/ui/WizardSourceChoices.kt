package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import com.obvato.phone.AppModel
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/**
 * Each card hands onChange a new state built from the current one. None of them edits state in
 * place.
 */
@Composable
fun ColumnScope.WizardSourceChoices(
    state: ExitWizardState,
    onChange: (ExitWizardState) -> Unit,
    context: Context,
    model: AppModel
) {
                // The clipboard is read inside the click handler, so the text is taken at the
                // moment of the tap, not when the card is composed. importText gets the model's key
                // generator for an import that brings no client key.
                ChoiceCard(
                    title = tr("Вставить из буфера"),
                    detail = tr("Скопированный текст настроек Контура или файл WireGuard."),
                    icon = Icons.Filled.ContentPaste,
                    onClick = {
                        onChange(
                            state.importText(
                                clipboardText(context),
                                model::generateKey
                            )
                        )
                    }
                )
                RowDivider()
                ChoiceCard(
                    title = tr("Настроить мой сервер (VPS)"),
                    detail = tr("Контур сам зайдёт на сервер по SSH и всё настроит: понадобится пароль root."),
                    icon = Icons.Filled.Dns,
                    onClick = { onChange(state.chooseVps()) }
                )
                RowDivider()
                ChoiceCard(
                    title = tr("Ввести вручную"),
                    detail = tr("Сервер уже настроен, есть его адрес и открытый ключ."),
                    icon = Icons.Filled.Edit,
                    onClick = { onChange(state.chooseManual()) }
                )
}
