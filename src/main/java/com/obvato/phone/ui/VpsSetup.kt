/*
 * Builds the VPS setup flow on top of a shared VpsSetupRunner, whose running, succeeded, progress,
 * result and field values decide what is drawn. rememberVpsRun returns a VpsRunControl whose
 * readiness check and start action read the exit draft afresh each time they are called. A start
 * goes from the draft's private key to its public key, then a key precheck, then the rendered
 * script, then an optional confirmation dialog, and finally runner.start. That start's callback
 * merges the server's result into a new draft through onDraft. VpsRunSection shows the SSH form
 * before a run and the step list, result, log and follow-up actions once a run has started or
 * finished.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.tr
import com.obvato.phone.core.VpsScript
import com.obvato.phone.core.WireGuardKeys
import kotlinx.coroutines.delay

/**
 * Управление запуском скрипта на VPS: проверка готовности и старт прогона через [VpsSetupRunner].
 */
@Composable
fun rememberVpsRun(
    model: AppModel,
    runner: VpsSetupRunner,
    draftNow: () -> ExitDraft,
    onDraft: (ExitDraft) -> Unit,
    onSucceeded: () -> Unit,
    offersSave: Boolean = true,
): VpsRunControl {
    // Сообщаем прогону, предлагать ли сохранение.
    runner.offersSave = offersSave

    // Держим экран включённым, пока идёт прогон.
    val view = LocalView.current
    // Keyed on runner.running, so each flip disposes the old effect, which clears keepScreenOn,
    // and then applies the new value; leaving the composition also clears the flag.
    DisposableEffect(runner.running) {
        view.keepScreenOn = runner.running
        onDispose { view.keepScreenOn = false }
    }

    // Switching the server stays explicit: the run waits for confirmation.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    // A non-null pending is a run held back for confirmation and keeps the dialog up. Dismissing
    // or cancelling drops it without running. Confirming clears it first and then calls the held
    // run.
    pending?.let { proceed ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton({ pending = null; proceed() }) { Text(tr("Продолжить")) } },
            dismissButton = { TextButton({ pending = null }) { Text(tr("Отмена")) } },
            title = { Text(tr("Сменить сервер туннеля?")) },
            text = {
                Text(tr("Скрипт подключит телефон к другому серверу и назначит туннелю другое назначение. Продолжить?"))
            },
        )
    }

    // Пересоздаём только при смене раннера; черновик читается в момент вызова.
    return remember(runner) {
        // Keyed only on runner, so model, draftNow, onDraft and onSucceeded are the ones captured
        // when this runner was first remembered in this position.
        VpsRunControl(
            runner,
            {
                // Readiness is false while a run is in progress, when the private key yields no
                // public key, when the password is empty, or when the endpoint is blank after
                // trimming; for example, an endpoint of "  " trims to "" and blocks the run.
                val draft = draftNow()
                val endpoint = draft.profile.endpointHost.trim()
                // Нужны ключ, пароль и адрес сервера.
                !runner.running &&
                    WireGuardKeys.publicKey(draft.privateKey) != null &&
                    runner.password.isNotEmpty() &&
                    endpoint.isNotEmpty()
            },
            {
                val draft = draftNow()
                val endpoint = draft.profile.endpointHost.trim()
                // With no derivable public key the start silently does nothing; canRun already
                // reports false for this case.
                val clientPublic = WireGuardKeys.publicKey(draft.privateKey) ?: return@VpsRunControl
                // Препроверка ключей до SSH и до диалога.
                VpsScript.keyProblem(clientPublic, draft.presharedKey)?.let {
                    // A key problem is handed to the runner and the start stops here, before any
                    // script is rendered or the dialog can appear.
                    runner.refuse(it)
                    return@VpsRunControl
                }
                val script = VpsScript.render(
                    draft.assembledProfile,
                    clientPublic,
                    draft.presharedKey.trim(),
                    model.scriptAssets,
                )
                // The run is wrapped in a lambda so it can either be parked in pending or called
                // at once. At completion the callback reads the draft again, so edits made during
                // the run form the base that VpsScript.apply builds on. The change report between
                // that base and the new draft is returned to the runner.
                val run: () -> Unit = {
                    runner.start(
                        endpoint,
                        script,
                        { result, clientEd25519 ->
                            val before = draftNow()
                            val after = VpsScript.apply(before, result, endpoint, clientEd25519)
                            onDraft(after)
                            // Отчёт о том, что скрипт поменял в черновике.
                            VpsScript.Changes.between(before, after)
                        },
                        onSucceeded,
                    )
                }
                // Only profiles flagged scriptSwitchesServer go through the confirmation dialog;
                // all others start immediately.
                if (draft.profile.scriptSwitchesServer) pending = run else run()
            },
        )
    }
}

/** A VPS run as the screens drive it: its runner, whether a run can start now, and the start. */
class VpsRunControl(val runner: VpsSetupRunner, private val ready: () -> Boolean, private val begin: () -> Unit) {
    /**
     * Evaluated on every read, so a recomposition that reads canRun sees the current draft and
     * runner state.
     */
    val canRun: Boolean get() = ready()

    fun start() = begin()
}

/**
 * The server script card: the run through [control] for [draft]; [onClose], when given, hides the
 * card.
 */
@Composable
fun VpsScriptCard(
    model: AppModel,
    draft: ExitDraft,
    onDraft: (ExitDraft) -> Unit,
    onClose: (() -> Unit)?,
    onSucceeded: () -> Unit,
    control: VpsRunControl,
    embedded: Boolean,
) {
    VpsRunSection(draft, control, embedded)
    // The close row is hidden while a run is in progress, so the card cannot be dismissed mid-run.
    if (onClose != null && !control.runner.running) Section { ActionRow(tr("Закрыть"), onClick = onClose) }
}

/**
 * Has three branches. The progress view appears once a run has started or has a success flag.
 * Otherwise the full SSH form appears, or in embedded mode a reduced form with only the server and
 * password and no run button.
 */
@Composable
fun VpsRunSection(draft: ExitDraft, control: VpsRunControl, embedded: Boolean = false) {
    val runner = control.runner
    val endpoint = draft.profile.endpointHost.trim()
    var logOpen by remember { mutableStateOf(false) }
    // 1 Hz ticker for the stopwatch while the run is going.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Restarts whenever running changes; the loop exits once running is false, and each write to
    // now recomposes the stopwatch text.
    LaunchedEffect(runner.running) {
        while (runner.running) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    if (runner.running || runner.succeeded != null) {
        // Ход прогона как список шагов.
        Section(footer = if (runner.running) tr("Не блокируйте экран и не закрывайте Контур, пока идёт установка.") else null) {
            // Only an explicit false counts as failure; a null succeeded while running is not one.
            val failed = runner.succeeded == false
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (runner.running) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Icon(
                    if (failed) Icons.Filled.Cancel else Icons.Filled.CheckCircle, null,
                    tint = if (failed) Brand.error else Brand.connected,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    when {
                        runner.running -> tr("Выполняется на %s…", endpoint)
                        failed -> tr("Скрипт завершился с ошибкой")
                        else -> tr("Сервер настроен")
                    },
                    Modifier.weight(1f), fontSize = 17.sp,
                )
                if (runner.running) {
                    runner.startedAt?.let { started ->
                        Text(elapsed((now - started) / 1000), color = brandColors.secondaryText)
                    }
                }
            }
            // The stage is parsed from the progress text. If none is recognised yet but a run is
            // in progress, the first step is current; otherwise live is -1 and no step is marked.
            // For example, a stage at index 2 gives live 2: steps 0 and 1 are done and step 2 is
            // current.
            val stage = VpsScript.stage(runner.progress)
            val live = when {
                stage != null -> VpsScript.Stage.entries.indexOf(stage)
                runner.running -> 0
                else -> -1
            }
            VpsScript.Stage.entries.forEachIndexed { i, mark ->
                // Пройденные шаги отмечены галочкой.
                val done = i < live || (stage == VpsScript.Stage.DONE && mark == VpsScript.Stage.DONE)
                // When the parsed stage is DONE, that step counts as done rather than current, so
                // every step shows a check mark.
                val current = i == live && !done
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        done -> Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = Brand.connected)
                        // The spinner marks the current step only while running. After a failure
                        // that step shows the cancel icon. After a finish that is not a failure
                        // and has not reached DONE, it falls through to the empty circle.
                        current && runner.running -> CircularProgressIndicator(
                            Modifier.size(18.dp).padding(2.dp), strokeWidth = 2.dp,
                        )
                        current && failed -> Icon(Icons.Filled.Cancel, null, Modifier.size(22.dp), tint = Brand.error)
                        else -> Icon(Icons.Filled.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = brandColors.border)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(mark.title, color = if (done || current) MaterialTheme.colorScheme.onSurface else brandColors.secondaryText)
                }
            }
            if (runner.running) {
                RowDivider()
                ActionRow(tr("Отменить"), Icons.Filled.Cancel, tint = Brand.error) { runner.cancel() }
            }
        }

        // Errors use the warning colour in this view, while both form branches show them in the
        // error colour.
        runner.result?.let { text ->
            Section {
                NoteText(text, if (runner.resultIsError) Brand.warning else Brand.connected)
                val assigned = runner.assignedAddress
                // A successful run with an assigned address explains the address only outside
                // embedded mode. An address reported by a failed run is always explained, with
                // advice to fix the cause and run again.
                if (assigned != null && runner.succeeded == true) {
                    if (!embedded) {
                        RowDivider()
                        NoteText(
                            tr("Адрес этого телефона в туннеле: %s. Он подставлен в форму выхода, осталось сохранить.", assigned),
                        )
                    }
                } else if (assigned != null) {
                    RowDivider()
                    NoteText(tr("Сервер выбрал адрес %s, он подставлен в форму, но скрипт завершился с ошибкой. Исправьте причину и выполните скрипт ещё раз.", assigned))
                }
            }
        }
        if (runner.hostKeyMismatch) {
            Section {
                ActionRow(tr("Доверять новому ключу сервера"), tint = Brand.error) {
                    // Uses the trimmed endpoint, the same value the run was started with.
                    runner.forgetHostKey(endpoint)
                }
            }
        }
        // Во встроенном режиме повтор не предлагаем.
        if (!runner.running && !embedded) {
            Section { ActionRow(tr("Выполнить ещё раз"), Icons.Filled.Refresh) { runner.reset() } }
        }

        // The log toggle appears only once progress has text. The log itself is capped at 240 dp
        // of scrollable monospace text, and logOpen persists while this section stays composed.
        if (runner.progress.isNotEmpty()) {
            Section {
                ActionRow(
                    if (logOpen) tr("Скрыть подробности") else tr("Подробности"),
                    if (logOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                ) { logOpen = !logOpen }
                if (logOpen) {
                    Text(
                        runner.progress,
                        Modifier.fillMaxWidth().heightIn(max = 240.dp)
                            .verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    } else if (!embedded) {
        Section(
            tr("Скрипт для VPS"),
            tr("Контур зайдёт на сервер по SSH с этим паролем, один раз выполнит скрипт и забудет пароль: он не сохраняется. Скрипт ставит WireGuard при необходимости и дописывает этот телефон в peer, остальные peer не меняются. Не блокируйте экран, пока идёт установка."),
        ) {
            ValueRow(tr("Сервер"), endpoint.ifEmpty { "—" })
            BrandTextField(tr("Пользователь"), runner.user, { runner.user = it }, autoFocus = true)
            IntField(tr("Порт SSH"), runner.sshPort, emptyList(), { runner.sshPort = it })

            BrandTextField(
                label = tr("Пароль сервера"),
                value = runner.password,
                onValueChange = { runner.password = it },
                keyboardType = KeyboardType.Password,
                secret = true,
            )

            RowDivider()
            // Enabled from canRun, which rechecks the draft and runner on each recomposition; the
            // click calls the control's start.
            ActionRow(
                tr("Выполнить на сервере"), Icons.Filled.PlayArrow,
                enabled = control.canRun, onClick = control::start,
            )
            runner.result?.let {
                NoteText(it, if (runner.resultIsError) Brand.error else Brand.connected)
            }
            // A host key mismatch offers trusting the new key.
            if (runner.hostKeyMismatch) {
                RowDivider()
                ActionRow(tr("Доверять новому ключу сервера"), tint = Brand.error) {
                    runner.forgetHostKey(endpoint)
                }
            }
        }
    } else {
        // This embedded form has no user or port fields and no run button, so starting a run here
        // relies on the embedding screen calling the control's start.
        Section(
            footer = tr("Скрипт ставит WireGuard при необходимости и дописывает этот телефон в peer, остальные peer не меняются. Пароль не сохраняется."),
        ) {
            ValueRow(tr("Сервер"), endpoint.ifEmpty { "—" })
            BrandTextField(
                label = tr("Пароль сервера"),
                value = runner.password,
                onValueChange = { runner.password = it },
                keyboardType = KeyboardType.Password,
                secret = true,
            )
            runner.result?.let {
                NoteText(it, if (runner.resultIsError) Brand.error else Brand.connected)
            }
        }
    }
}

/** mm:ss for the stopwatch. */
private fun elapsed(total: Long): String = "%d:%02d".format(total / 60, total % 60)
