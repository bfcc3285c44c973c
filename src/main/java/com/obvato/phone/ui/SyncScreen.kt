/*
 * Builds the sync settings screen in Compose. SyncScreen collects header lines, the sync book,
 * status, busy flag, message and device registration from AppModel as state. It passes them, with
 * shared dialog, error and entered-text holders, to syncScreenItems inside BrandScreen, then draws
 * at most one AlertDialog chosen by the dialog holder. handle turns a ServerSyncSetup outcome into
 * the next dialog state. The enter-code and delete dialogs start submitRecoveryCode and
 * eraseSyncData in the screen's coroutine scope.
 */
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
import androidx.compose.runtime.MutableState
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
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.ServerSyncSetup
import com.obvato.phone.core.SyncStatus
import com.obvato.phone.core.tr

import kotlinx.coroutines.launch

/**
 * Строка выбора режима: заголовок и галочка у выбранного режима.
 */
@Composable
internal fun ModeRow(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded vertical area is part of the tap target, and a
    // disabled row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f))
        // When the row is not selected, a transparent check 24 dp wide is drawn, so the right-hand
        // slot is still filled and titles stay aligned whether or not the tick shows.
        if (selected) Icon(Icons.Filled.Check, null, tint = Brand.blue)
        else Icon(Icons.Filled.Check, null, modifier = Modifier.width(24.dp), tint = Color.Transparent)
    }
}

/**
 * Screen composable: back pops the last destination from stack, and every sync value may be absent
 * because model.sync and model.registration are nullable.
 */
@Composable
fun SyncScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val sync = model.sync
    // When model.sync is null, book, status and message are null.
    val book = sync?.book?.collectAsState()?.value
    val status = sync?.status?.collectAsState()?.value
    // Comparing to true turns a missing flag into false: with sync null, busy is false rather than
    // null.
    val busy = sync?.busy?.collectAsState()?.value == true
    val message = sync?.message?.collectAsState()?.value
    val registration = model.registration?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These holders are remembered across recompositions and shared by syncScreenItems, the
    // dialogs below and handle. Setting dialog.value is what opens or closes a dialog.
    val dialog = remember { mutableStateOf<SyncDialog?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Text typed into the recovery-code field. handle clears it before opening the enter-code
    // dialog.
    val entered = remember { mutableStateOf("") }

    BrandScreen(
        title = tr("Синхронизация"),
        headerLines = headerLines,
        onBack = { stack.removeAt(stack.lastIndex) },
    ) {
        // Null registration and status are replaced by DeviceRegistration() and SyncStatus.OFF, so
        // the item list always gets non-null values.
        syncScreenItems(
            message, book, sync, busy, scope, error, dialog, entered,
            registration ?: DeviceRegistration(), model, context, status ?: SyncStatus.OFF,
        )
    }

    // Exactly one branch renders per composition, so only one dialog is visible at a time; null
    // draws nothing.
    when (val openDialog = dialog.value) {
        is SyncDialog.ShowCode -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text(tr("Код восстановления")) },
            text = {
                Column {
                    // The code is shown in a monospace font at 15 sp.
                    Text(openDialog.code, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                    Text(
                        tr("Запишите его: он нужен, чтобы подключить другое устройство. Если потерять ключ на всех устройствах и код, данные на сайте не расшифровать."),
                        fontSize = 13.sp,
                        color = brandColors.secondaryText,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    ActionRow(tr("Скопировать"), Icons.Filled.ContentCopy) {
                        // The text that is copied is the same code that is displayed.
                        copyToClipboard(context, openDialog.code, true)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { dialog.value = null }) {
                    // Confirming only closes the dialog; the code is not kept in the dialog state
                    // afterwards.
                    Text(tr("Сохранил"))
                }
            },
        )
        SyncDialog.EnterCode -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = { Text(tr("Подключить устройство")) },
            text = {
                Column {
                    // The sync message, when present, is shown as the field's error. listOfNotNull
                    // gives an empty list when message is null, so no error appears.
                    BrandTextField(
                        tr("Код восстановления"),
                        entered.value,
                        { entered.value = it },
                        errors = listOfNotNull(message),
                        mono = true,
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
                            // Runs in a coroutine because submitting may suspend. The button is
                            // enabled only while the text is non-blank and busy is false, which
                            // blocks repeat submits during a request. The holders are passed in so
                            // the result can change the text and the dialog.
                            submitRecoveryCode(sync, entered, dialog)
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

        // Asks for confirmation before the synced library on the site is erased.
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
                        // The dialog is closed before this launch, so failures reach the user only
                        // through the error holder passed here.
                        eraseSyncData(sync, error)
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

/**
 * Исход операции с библиотекой: показать код в памяти, либо запросить ввод, либо закрыть.
 */
internal fun handle(dialog: MutableState<SyncDialog?>, entered: MutableState<String>, setup: ServerSyncSetup) {
    // An Enabled result with a recovery code opens ShowCode. An Enabled result whose code is null
    // closes the dialog, because let returns null. NeedsRecoveryCode empties the field and then
    // opens EnterCode. Any other outcome closes the dialog.
    when (setup) {
        is ServerSyncSetup.Enabled -> dialog.value = setup.recoveryCode?.let { SyncDialog.ShowCode(it) }
        ServerSyncSetup.NeedsRecoveryCode -> {
            // Clearing first means text left over from an earlier attempt never appears in the new
            // prompt.
            entered.value = ""
            dialog.value = SyncDialog.EnterCode
        }
        else -> dialog.value = null
    }
}
