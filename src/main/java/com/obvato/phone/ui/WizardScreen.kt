/*
 * Compose screens for adding a new exit: a chooser screen, and a step-by-step wizard whose state
 * is a single immutable value held in the remembered WizardSetup. WizardScreen reads setup.state
 * and renders the current step through WizardPages and wizardContent. A bottom bar's primary
 * button either advances, runs or retries the VPS script, or saves, depending on the step. Every
 * change writes a new copy back to setup.state. Back presses, from the system or the bar, go
 * through the remembered back action, which steps back, opens the close confirmation, or swaps the
 * wizard for the chooser.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.SaveOutcome
import com.obvato.phone.WizardSetup
import com.obvato.phone.core.ExitDraft
import com.obvato.phone.core.ExitWizardRoute
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.ExitWizardStep
import com.obvato.phone.core.FormField
import com.obvato.phone.core.WireGuardKeys
import com.obvato.phone.core.tr

/** A choice on the first screen: where the new exit comes from. */
@Composable
fun ConnectionChooserScreen(model: AppModel, stack: MutableList<Dest>) {
    val header by model.headerLines.collectAsState()

    // Pops the top destination, so it assumes this screen is on top of a non-empty stack; removeAt
    // on an empty list throws.
    fun close() {
        stack.removeAt(stack.lastIndex)
    }

    // Routes the system back gesture to the same pop as the top-bar back button while this screen
    // is composed.
    BackHandler { close() }
    BrandScreen(
        title = tr("Новое подключение"),
        headerLines = header,
        onBack = ::close,
        content = {
            item { ConnectionChooserItem(stack) }
        },
    )
}

/** Step-by-step setup of a new exit. */
@Composable
fun WizardScreen(
    model: AppModel,
    pendingImport: String?,
    onImportConsumed: () -> Unit,
    stack: MutableList<Dest>,
) {
    val header by model.headerLines.collectAsState()
    val configuration by model.configuration.collectAsState()
    val context = LocalContext.current
    // Remembered so model.wizardSetup() runs only on first composition; later recompositions keep
    // reading and writing this same setup.
    val setup = remember { model.wizardSetup() }
    var saving by remember { mutableStateOf(false) }
    // Set when leaving would drop work the script has already done on the server.
    val askCloseState = remember { mutableStateOf(false) }
    // Delegates to the same MutableState that the back action receives, so wizardBack can open the
    // dialog below.
    var askClose by askCloseState

    val knownNames = configuration.exits.map { it.displayName }
    // A lambda rather than a value, so the runner reads setup.state.draft at call time instead of
    // a draft captured at composition.
    val draft = remember(setup) { { setup.state.draft } }
    val setDraft = remember(setup) { { d: ExitDraft -> setup.state = setup.state.copy(draft = d) } }
    // Clears direct additions and marks the script finished; wizardContent passes VpsScriptCard a
    // callback with the same effect through modify.
    val voidDirect = remember(setup) {
        { setup.state = setup.state.copy(directAdditions = emptyList(), scriptFinished = true) }
    }
    val vps = rememberVpsRun(model, setup.runner, draft, setDraft, voidDirect, offersSave = false)
    val runner = vps.runner
    // Keyed on pendingImport, so it reruns whenever new text arrives. While the script runs the
    // text is not applied, yet onImportConsumed is still called, so that import is dropped rather
    // than kept for later.
    LaunchedEffect(pendingImport) {
        if (pendingImport != null) {
            if (!runner.running) {
                setup.state = setup.state.importText(pendingImport, WizardScreenGenerateKey(model))
            }
            onImportConsumed()
        }
    }

    // Remembered per setup and given askCloseState, so back presses from the bar, the frame and
    // the system handler all share one confirmation flag.
    val back = remember(setup) { WizardScreenBackAction(runner, model, stack, setup, askCloseState) }

    // Releases the model's wizard setup before popping, so a later wizard gets a fresh one from
    // model.wizardSetup().
    fun close() {
        model.closeWizardSetup()
        stack.removeAt(stack.lastIndex)
    }

    // Saves the draft and branches on the outcome. Invalid feeds the issues back into the state.
    // Failed feeds the message back, which REVIEW shows as state.failure. InvalidInternal leaves
    // the state unchanged.
    fun finish() {
        saving = true
        val outcome = model.save(setup.state.draft)
        saving = false
        when (outcome) {
            SaveOutcome.Saved -> {
                // Direct additions and enabling run only after a successful save; enabling uses
                // the id of the assembled profile that was just saved.
                if (setup.state.directAdditions.isNotEmpty()) model.addDirect(setup.state.directAdditions)
                if (setup.state.connectNow) model.enable(setup.state.draft.assembledProfile.id)
                close()
            }
            is SaveOutcome.Invalid -> setup.state = setup.state.applyOutcome(outcome.issues, null)
            is SaveOutcome.Failed -> setup.state = setup.state.applyOutcome(null, outcome.message)
            is SaveOutcome.InvalidInternal -> {}
        }
    }

    BackHandler { back() }

    // One snapshot of the state for this composition; the step flags below are all derived from
    // it.
    val oldState = setup.state

    val step = oldState.step
    // START and VPS_HAVE show no bottom bar; their pages move on through the set callback given to
    // their choice content.
    val editing = step != ExitWizardStep.START && step != ExitWizardStep.VPS_HAVE
    // The flag in state survives a runner reset, while runner.succeeded is nullable: true is
    // success, false is failure, and null counts as neither.
    val scriptDone = oldState.scriptFinished || runner.succeeded == true
    val scriptFailed = runner.succeeded == false
    BrandFrame(
        title = tr("Новое подключение"),
        headerLines = header,
        onBack = back,
        bottomBar = {
            WizardBar(
                visible = editing,
                primaryTitle = when (step) {
                    // scriptDone is tested first, so a finished script shows "Далее" even if the
                    // runner later reports failure. Otherwise the label is "Повторить" after a
                    // failure and "Настроить сервер" before any run.
                    ExitWizardStep.VPS_RUN -> when {
                        scriptDone -> tr("Далее")
                        scriptFailed -> tr("Повторить")
                        else -> tr("Настроить сервер")
                    }
                    ExitWizardStep.VPS_GUIDE -> tr("У меня есть сервер")
                    ExitWizardStep.REVIEW -> tr("Добавить")
                    else -> tr("Далее")
                },
                busy = saving || step == ExitWizardStep.VPS_RUN && runner.running,
                confirm = step == ExitWizardStep.REVIEW,
                onBack = back,
                onPrimary = {
                    when (step) {
                        // Mirrors the label: advance when done, reset after a failure, otherwise
                        // start. After a reset the runner no longer reports false, so the next
                        // press starts the script again.
                        ExitWizardStep.VPS_RUN -> {
                            if (scriptDone) setup.state = setup.state.advance(knownNames)
                            else if (scriptFailed) runner.reset()
                            else vps.start()
                        }
                        // Uses go straight to VPS_SERVER instead of advance, so the guide step
                        // needs no validation against knownNames.
                        ExitWizardStep.VPS_GUIDE ->
                            setup.state = setup.state.go(ExitWizardStep.VPS_SERVER)
                        ExitWizardStep.REVIEW -> finish()
                        else -> setup.state = setup.state.advance(knownNames)
                    }
                },
                primaryEnabled = step != ExitWizardStep.VPS_RUN || scriptDone || scriptFailed || vps.canRun,
                primaryVisible = step != ExitWizardStep.VPS_RUN || !runner.running,
            )
        },
    ) {
        // Pages are keyed by step, and movingForward chooses the transition direction; each page
        // body comes from ExitWizardPage.
        WizardPages(setup.state, { it.step }, setup.state.movingForward) {
            ExitWizardPage(model, context, vps, setup, runner, stack)(it)
        }
    }

    // Only wizardBack sets this, at START. The text is chosen from scriptFinished each time the
    // dialog composes, and only "Закрыть" actually closes.
    if (askClose) {
        AlertDialog(
            onDismissRequest = { askClose = false },
            title = { Text(tr("Закрыть подключение?")) },
            text = {
                Text(
                    if (setup.state.scriptFinished) {
                        tr("Сервер уже знает ключ этого телефона, а в приложении его нет: после закрытия скрипт придётся выполнить заново.")
                    } else {
                        tr("Введённые данные не сохранятся.")
                    },
                )
            },
            confirmButton = { TextButton({ askClose = false; close() }) { Text(tr("Закрыть"), color = Brand.error) } },
            dismissButton = { TextButton({ askClose = false }) { Text(tr("Продолжить")) } },
        )
    }
}

/** Back from the wizard: one step back, or a confirmation, or out to the chooser. */
internal fun wizardBack(
    runner: VpsSetupRunner,
    model: AppModel,
    stack: MutableList<Dest>,
    setup: WizardSetup,
    askClose: MutableState<Boolean>,
) {
    // Ignored entirely while the script runs, so neither the step nor the screen changes mid-run.
    if (runner.running) return
    when {
        // Any step past START goes back one step; the confirmation and leaving happen only from
        // START.
        setup.state.step != ExitWizardStep.START ->
            setup.state = setup.state.back()
        // At START with a finished script, leaving would lose the client key the server already
        // accepted, so the user is asked first.
        setup.state.scriptFinished -> askClose.value = true
        else -> {
            // Replaces the top destination with the chooser instead of popping, so back from the
            // wizard's first step returns to the chooser.
            model.closeWizardSetup()
            stack[stack.lastIndex] = Dest.Chooser
        }
    }
}

/** Title and subtitle of each wizard step. */
internal fun stepTitles(step: ExitWizardStep): Pair<String, String?> = when (step) {
    ExitWizardStep.REVIEW -> tr("Проверьте и добавьте") to null
    ExitWizardStep.VPS_GUIDE -> tr("Как получить VPS") to
        tr("Обычный облачный сервер: он нужен только как выход в интернет из другой страны.")
    ExitWizardStep.VPS_RUN -> tr("Настройка сервера") to
        tr("Контур зайдёт на сервер по SSH, один раз выполнит скрипт и забудет пароль.")
    ExitWizardStep.START -> tr("Выход в интернет") to
        tr("Откуда взять настройки сервера?")
    ExitWizardStep.VPS_HAVE -> tr("Есть ли у вас сервер?") to
        tr("Нужен VPS с публичным IPv4-адресом и доступом по паролю.")
    ExitWizardStep.VPS_SERVER -> tr("Адрес сервера") to
        tr("IP-адрес или имя вашего VPS.")
    ExitWizardStep.SERVER -> tr("Сервер") to
        tr("Адрес сервера и его открытый ключ WireGuard.")
    ExitWizardStep.CLIENT_KEY -> tr("Ключ этого телефона") to
        tr("Закрытый ключ остаётся на телефоне, на сервер нужно добавить открытый.")
    ExitWizardStep.TUNNEL -> tr("Туннель") to
        tr("Адрес телефона внутри туннеля и DNS. Если сервер настраивал администратор, значения у него.")
    ExitWizardStep.NAME_COUNTRY -> tr("Название и страна") to
        tr("Только для вас: так выход будет подписан в списке.")
}

/** Page body for the current step. */
internal fun LazyListScope.wizardContent(
    model: AppModel,
    state: ExitWizardState,
    set: (ExitWizardState) -> Unit,
    modify: ((ExitWizardState) -> ExitWizardState) -> Unit,
    context: Context,
    vps: VpsRunControl,
    switchToVps: () -> Unit,
    openInternal: () -> Unit,
) {
    // Each branch appends one or more LazyList items. set replaces the whole state, while modify
    // transforms the latest state, so callbacks from long-lived cards cannot write back a stale
    // copy.
    val draft = state.draft
    val profile = draft.profile

    when (state.step) {
        ExitWizardStep.START -> item {
            // The import error from importText shows as this section's footer in the error color.
            Section(footer = state.importError, color = Brand.error) {
                WizardSourceChoices(state, set, context, model)
            }
        }
        ExitWizardStep.VPS_HAVE -> item {
            Section { WizardVpsQuestion(state, set) }
        }
        ExitWizardStep.VPS_GUIDE -> {
            item { VpsGuideIntro() }
        }
        ExitWizardStep.VPS_SERVER -> {
            item {
                Section(footer = tr("Например, 203.0.113.10.")) {
                    WizardVpsAddress(profile, set, state)
                }
            }
            item {
                Section { DisclosureSection(profile, state, set, vps).run { Content() } }
            }
        }
        ExitWizardStep.VPS_RUN -> {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Draft updates from the card go through modify, so they apply to whatever the
                    // state is when the card reports, not to the captured one.
                    VpsScriptCard(
                        model,
                        draft,
                        { updated -> modify { it.copy(draft = updated) } },
                        null,
                        { modify { it.copy(directAdditions = emptyList(), scriptFinished = true) } },
                        vps,
                        true,
                    )
                }
            }
            // The endpoint host notes appear only while the ENDPOINT_HOST field has validation
            // errors.
            if (state.errors(FormField.ENDPOINT_HOST).isNotEmpty()) item {
                Section { EndpointHostNotes(state).run { Content() } }
            }
        }
        ExitWizardStep.SERVER -> item {
            Section(footer = tr("Ключ — 44 символа, его печатает `wg show` на сервере.")) {
                EndpointSection(profile, set, state, context).run { Content() }
            }
        }
        ExitWizardStep.CLIENT_KEY -> {
            item {
                Section(footer = tr("На сервере в разделе [Peer] должен быть этот открытый ключ. Добавьте его до подключения.")) {
                    PrivateKeySection(draft, context, set, state, model).run { Content() }
                }
            }
            item {
                Section { WizardSectionContent(draft, set, state) }
            }
        }
        ExitWizardStep.TUNNEL -> item {
            Section(footer = tr("Адрес в туннеле, например 10.66.66.2/32, должен совпадать с тем, что записан для этого телефона в [Peer] на сервере. DNS — на VPS или публичный.")) {
                WizardTunnelFields(profile, state, draft, set)
            }
        }
        ExitWizardStep.NAME_COUNTRY -> item {
            Section(footer = tr("Без названия выход назовётся по стране или адресу сервера.")) {
                WizardNameCountryFields(profile, state, set)
            }
        }
        ExitWizardStep.REVIEW -> {
            val exit = draft.assembledProfile
            item {
                Section { WizardSummaryRows(exit, state) }
            }
            // The client key note is skipped on the VPS route and gets switchToVps so the user can
            // change route from here.
            if (state.route != ExitWizardRoute.VPS) item {
                Section { WizardClientKeyNote(state, draft, context, switchToVps) }
            }
            if (state.directAdditions.isNotEmpty()) item {
                Section(tr("Прямо в интернет")) { WizardDirectAdditionsNote(state) }
            }
            item {
                // Reads configuration.value once instead of collecting it. For example, with one
                // saved exit and connectNow on, the footer warns that the old exit will be
                // replaced, in warning color. With no exits it shows the VPN permission note in
                // the default color.
                val empty = model.configuration.value.exits.isEmpty()
                Section(
                    footer = if (!empty && state.connectNow)
                        tr("Второй выход заменяет первый: прежний выход отключится.")
                    else
                        tr("При первом подключении Android попросит разрешить VPN-подключение."),
                    color = if (!empty && state.connectNow) Brand.warning else null,
                ) { WizardFinishSwitches(model, draft, set, state) }
            }
            // Set by applyOutcome when save returns Failed.
            val failure = state.failure
            if (failure != null) item {
                Section { WizardFailureNote(failure) }
            }
        }
    }
}

/** The public half of the client key, with a button to copy it. */
@Composable
internal fun PublicKeyRows(privateKey: String, context: Context) {
    // Not keyed on the private key, so the "Скопировано" label stays until this composable leaves
    // composition.
    var copied by remember { mutableStateOf(false) }
    // Derived again on every recomposition; null when the key is missing or cannot be parsed, and
    // then only the error note is shown.
    val publicKey = WireGuardKeys.publicKey(privateKey)
    if (publicKey != null) {
        Column(Modifier.padding(vertical = 10.dp)) {
            Text(tr("Открытый ключ клиента"), color = brandColors.secondaryText, fontSize = 13.sp)
            Text(publicKey, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }
        RowDivider()
        ActionRow(
            if (copied) tr("Скопировано") else tr("Скопировать открытый ключ"),
            Icons.Filled.ContentCopy,
            onClick = {
                copyToClipboard(context, publicKey)
                copied = true
            },
        )
    } else {
        NoteText(tr("Ключа клиента нет или он не разбирается."), Brand.error)
    }
}

/** The VPS guide: what server to order and what to copy from it for the next step. */
@Composable
private fun VpsGuideIntro() {
    // The first note passes Color.Unspecified explicitly; the second uses NoteText's default
    // color.
    Section {
        NoteText(tr("Нужен VPS с публичным IPv4-адресом и доступом по паролю."), Color.Unspecified)
        NoteText(tr("Понадобятся его адрес и пароль root."))
    }
}

/**
 * Full-width clickable row with an icon tile colored from startColor and endColor, a title and
 * detail column, and a chevron at the end.
 */
@Composable
fun ChoiceCard(
    title: String,
    detail: String,
    icon: ImageVector,
    startColor: Color = Brand.blue,
    endColor: Color = Brand.violet,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the touch area includes the vertical padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, startColor, endColor, 44.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text take the remaining width, which keeps the chevron at the right
        // edge whatever the text length.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = brandColors.secondaryText, fontSize = 13.sp)
        }
        // The content description is null, so the chevron is decorative and accessibility reads
        // only the texts.
        Icon(
            Icons.Filled.ChevronRight,
            null,
            tint = brandColors.secondaryText.copy(alpha = 0.6f),
        )
    }
}
