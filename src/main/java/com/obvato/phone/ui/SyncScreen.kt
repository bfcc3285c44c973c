package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.AppModel
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.SyncStatus
import com.obvato.phone.core.SyncedWorkoutLibrary
import com.obvato.phone.core.tr

import kotlinx.coroutines.launch

/** Что сейчас показывает диалог экрана синхронизации. */
private sealed class SyncDialog {
    /** Код только что создан — впечатываем в память. */
    data class ShowCode(val code: String) : SyncDialog()
    /** Ввод кода с другого устройства. */
    object EnterCode : SyncDialog()
    /** Подтверждение безвозвратного удаления из облака. */
    object ConfirmDelete : SyncDialog()
}

/**
 * Строка выбора режима: заголовок и галочка у выбранного режима.
 */
@Composable
private fun ModeRow(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Filled.Check, null, tint = Brand.blue)
        else Icon(Icons.Filled.Check, null, modifier = Modifier.width(24.dp), tint = Color.Transparent)
    }
}

@Composable
fun SyncScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val sync = model.sync
    val book = sync?.book?.collectAsState()?.value
    val status = sync?.status?.collectAsState()?.value
    val busy = sync?.busy?.collectAsState()?.value == true
    val message = sync?.message?.collectAsState()?.value
    val registration = model.registration?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val dialog = remember { mutableStateOf<SyncDialog?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val entered = remember { mutableStateOf("") }

    /**
     * Исход операции с библиотекой: показать код в памяти, либо запросить ввод, либо закрыть.
     */
    fun handle(setup: ServerSyncSetup) {
        when (setup) {
            is ServerSyncSetup.Enabled -> dialog.value = setup.recoveryCode?.let { SyncDialog.ShowCode(it) }
            ServerSyncSetup.NeedsRecoveryCode -> {
                entered.value = ""
                dialog.value = SyncDialog.EnterCode
            }
            else -> dialog.value = null
        }
    }

    BrandScreen(
        title = tr("Синхронизация"),
        headerLines = headerLines,
        onBack = { stack.removeAt(stack.lastIndex) },
    ) {
        item {
            BrandCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    ActionRow(
                        tr("Зарегистрироваться и синхронизировать"),
                        Icons.Filled.CloudUpload,
                        enabled = book?.enabled != true && !busy,
                    ) {
                        scope.launch {
                            syncScreen1Action(sync, dialog, entered)
                        }
                    }
                    HorizontalDivider()
                    ActionRow(
                        tr("Подключить первое устройство"),
                        Icons.Filled.CloudDownload,
                        enabled = book?.enabled != true && !busy,
                    ) {
                        scope.launch {
                            syncScreen2Action(sync, dialog, entered)
                        }
                    }
                }
            }

            if (book?.enabled == true && sync != null) {
                BrandCard {
                    // Два режима — переключатель, а не действие; описание каждого показано под своим режимом.
                    Column(modifier = Modifier.fillMaxWidth()) {
                        ModeRow(
                            tr("С телефона"),
                            selected = book.selectionSource == SyncedWorkoutLibrary.LocalSource,
                            enabled = !busy,
                            onClick = { scope.launch { syncScreen3Action(sync, book) } },
                        )
                        Text(
                            tr("Тренировки лежат в телефоне, а в облаке их копия."),
                            fontSize = 12.sp,
                            color = brandColors.secondaryText,
                            modifier = Modifier.padding(start = 36.dp, end = 8.dp, bottom = 6.dp),
                        )
                        HorizontalDivider()

                        ModeRow(
                            tr("В облаке"),
                            selected = book.selectionSource == SyncedWorkoutLibrary.AccountSource,
                            enabled = !busy,
                            onClick = { scope.launch { syncScreen4Action(sync, book) } },
                        )
                        Text(
                            tr("Разделы и тренировки правятся в веб-интерфейсе."),
                            fontSize = 12.sp,
                            color = brandColors.secondaryText,
                            modifier = Modifier.padding(start = 36.dp, end = 8.dp, bottom = 6.dp),
                        )
                    }
                    HorizontalDivider()
                    if (busy) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(12.dp),
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        }
                    } else {
                        ActionRow(
                            tr("Синхронизировать сейчас"),
                            Icons.Filled.FileUpload,
                            enabled = book.selectionSource == SyncedWorkoutLibrary.AccountSource,
                        ) {
                            scope.launch {
                                syncScreen5Action(sync)
                            }
                        }
                    }
                }
            }
        }

        if (message != null || error.value != null) {
            item {
                val err = message ?: error.value
                if (err != null) {
                    BrandCard {
                        Text(
                            err,
                            color = brandColors.red,
                            modifier = Modifier.padding(12.dp),
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }

        if (book?.enabled == true && sync != null) {
            item {
                BrandCard {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        ActionRow(
                            tr("Отключить облако на этом устройстве"),
                            Icons.Filled.CloudOff,
                            enabled = !busy,
                        ) {
                            scope.launch {
                                syncScreen6Action(sync, dialog)
                            }
                        }
                        HorizontalDivider()
                        Spacer(modifier = Modifier.height(8.dp))
                        ActionRow(
                            tr("Удалить облако полностью…"),
                            Icons.Filled.DeleteForever,
                            enabled = !busy,
                        ) {
                            dialog.value = SyncDialog.ConfirmDelete
                        }
                    }
                }
            }

            // Результат последней отправки — только когда есть, что показать.
            item {
                val st = status
                if (st is SyncStatus.Success) {
                    BrandCard {
                        SupportRow(
                            icon = Icons.Filled.CheckCircle,
                            tint = brandColors.green,
                            title = tr("Тренировки отправлены"),
                            subtitle = if (st.failedFiles > 0) {
                                java.lang.String.format(tr("Отправлено: %1\$d, проблемные: %2\$d"), st.uploadedFiles, st.failedFiles)
                            } else {
                                java.lang.String.format(tr("Файлов отправлено: %d"), st.uploadedFiles)
                            },
                            subtitleColor = if (st.failedFiles > 0) brandColors.red else brandColors.secondaryText,
                        )
                    }
                }
            }
        }
    }

    when (val openDialog = dialog.value) {
        is SyncDialog.ShowCode -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text(tr("Код восстановления")) },
            text = {
                Column {
                    Text(openDialog.code, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                    Text(
                        tr("Запишите его: он нужен, чтобы подключить другое устройство. Если потерять ключ на всех устройствах и код, данные на сайте не расшифровать."),
                        fontSize = 13.sp,
                        color = brandColors.secondaryText,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    ActionRow(tr("Скопировать"), Icons.Filled.ContentCopy) {
                        copyToClipboard(context, openDialog.code, true)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { dialog.value = null }) {
                    Text(tr("Сохранил"))
                }
            },
        )
        SyncDialog.EnterCode -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text(tr("Подключить устройство")) },
            text = {
                Column {
                    BrandTextField(
                        tr("Код восстановления"),
                        entered.value,
                        { entered.value = it },
                        errors = listOfNotNull(message),
                        monospace = true,
                        autoCorrect = false,
                        maxLines = 3,
                    )
                    Text(
                        tr("На сайте уже есть данные синхронизации. Введите код восстановления с другого устройства: на Mac он в настройках синхронизации, кнопка «Показать код восстановления…»."),
                        color = brandColors.secondaryText,
                        fontSize = 13.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            syncScreen7Action(sync, entered, dialog)
                        }
                    },
                    enabled = entered.value.isNotBlank() && !busy,
                ) {
                    Text(tr("Подключить"))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialog.value = null }) {
                    Text(tr("Отмена"))
                }
            },
        )

        SyncDialog.ConfirmDelete -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text(tr("Удалить облако?")) },
            text = {
                Text(
                    tr("Будет удалена вся синхронизированная библиотека на сайте для этого аккаунта. Восстановить её потом можно будет только отправкой из телефона (если режим «С телефона»). Сами телефоны продолжат работать как раньше."),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    dialog.value = null
                    scope.launch {
                        syncScreen11Action(sync, error)
                    }
                }) {
                    Text(tr("Удалить"))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialog.value = null }) {
                    Text(tr("Отмена"))
                }
            },
        )

        null -> Unit
    }
}
