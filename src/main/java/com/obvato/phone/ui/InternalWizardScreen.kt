/*
 * Builds a step-by-step screen that assembles an internal-network gateway profile and saves it
 * through AppModel. All wizard data sits in one MutableState<InternalWizardState> remembered by
 * InternalWizardScreen. The helper functions replace that value with the results of its methods
 * (advance, back, beginProbe, finishProbe, edited, applyIssues). Reaching the CERTIFICATE step
 * starts a coroutine that probes the gateway and writes the result back into the same state.
 * Navigation works on a MutableList<Dest> whose last entry is the current screen; finishing or
 * exiting removes that entry.
 */
package com.obvato.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvato.phone.AppModel
import com.obvato.phone.SaveOutcome
import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.InternalWizardStep
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck
import com.obvato.phone.forti.GatewayCertificateProbe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Wizard for adding a FortiGate connection to the company's internal network. */
@Composable
fun InternalWizardScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    // Kept as State rather than read with by, so advanceInternalWizard reads the configuration
    // current at the time of the click.
    val configuration = model.configuration.collectAsState()
    val scope = rememberCoroutineScope()
    // A null model.sync makes the comparison false, so such a wizard starts with synced off.
    val state = remember { mutableStateOf(InternalWizardState(synced = model.sync?.enabled == true)) }
    val saving = remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }

    // The system back gesture goes through the same path as the top-bar back arrow, so both behave
    // the same on every step.
    BackHandler { internalWizardBack(stack, state) }

    val wizard = state.value
    val step = wizard.step
    val probe = wizard.probe
    // An Unknown probe result counts only when its digest is not already pinned; a pinned digest
    // falls through to the other cases as if the certificate were known.
    val unknown = (probe as? CertificateCheck.Unknown)?.takeUnless { wizard.isPinned(it.digest) }
    // A failed probe stops counting once the user has chosen to skip the probe.
    val probeFailed = probe is CertificateCheck.Failed && !wizard.probeSkipped
    // The first matching branch wins. For example, on CERTIFICATE with an unpinned Unknown result
    // the label is the trust button, even if certificateReady is also set.
    val nextLabel = when {
        step == InternalWizardStep.INTRO -> tr("Начать")
        step == InternalWizardStep.REVIEW -> tr("Добавить")
        step == InternalWizardStep.CERTIFICATE && unknown != null -> tr("Доверять и продолжить")
        step == InternalWizardStep.CERTIFICATE && probeFailed -> tr("Проверить ещё раз")
        // The label shows skip only when both the domains text and the DNS server are blank;
        // entering either one turns it into the normal next button.
        step == InternalWizardStep.NAMES &&
            wizard.domainsText.isBlank() && wizard.profile.dnsServer.isBlank() -> tr("Пропустить")
        else -> tr("Далее")
    }
    // On the certificate step the button waits until the probe has a result.
    val nextEnabled = step != InternalWizardStep.CERTIFICATE || unknown != null || probeFailed ||
        wizard.certificateReady

    // The bottom bar receives the state holders and scope themselves, not copies, so its button
    // handlers can call advanceInternalWizard and finishInternalWizard.
    BrandFrame(
        title = tr("Новое подключение"),
        headerLines = headerLines,
        onBack = { internalWizardBack(stack, state) },
        bottomBar = {
            InternalWizardBarContent(
                probe, step, nextLabel, stack, model, unknown, configuration, scope, probeFailed,
                nextEnabled, saving, state,
            )()
        },
    ) {
        // Pages are keyed by step; movingForward tells WizardPages which way the change of step
        // went.
        WizardPages(wizard, { it.step }, wizard.movingForward) { page ->
            InternalWizardPage(model, scope, state)(page)
        }
    }

    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(onClick = { confirmExit = false; stack.removeAt(stack.lastIndex) }) { Text(tr("Выйти")) } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text(tr("Остаться")) } },
            title = { Text(tr("Прервать добавление?")) },
            text = { Text(tr("Введённые данные не сохранятся.")) },
        )
    }
}

// Starts a certificate probe of the gateway when the state asks for one.
internal fun startInternalWizardProbe(
    scope: CoroutineScope,
    state: MutableState<InternalWizardState>,
    force: Boolean = false,
) {
    // beginProbe returns the new state and a request, which is null when no probe is needed. The
    // state is written before the launch, so the UI sees it before any result arrives.
    val (next, request) = state.value.beginProbe(force)
    state.value = next
    if (request != null) {
        scope.launch {
            // Runs in the scope passed in; with rememberCoroutineScope that scope is cancelled
            // when the screen leaves composition, and the result is then dropped.
            val result = GatewayCertificateProbe.run(request.host, request.port)
            // Reads state.value again instead of the value captured before the launch, so edits
            // made while the probe ran are kept. finishProbe also receives the request this result
            // answers.
            state.value = state.value.finishProbe(result, request)
        }
    }
}

internal fun advanceInternalWizard(
    state: MutableState<InternalWizardState>,
    configuration: State<ContourConfiguration>,
    scope: CoroutineScope,
) {
    // Every step change goes through advance with the current configuration.
    state.value = state.value.advance(configuration.value)
    // Each arrival on CERTIFICATE calls beginProbe again, for example after going back to change
    // the address, and beginProbe decides whether to send a new request.
    if (state.value.step == InternalWizardStep.CERTIFICATE) startInternalWizardProbe(scope, state)
}

/**
 * On INTRO the top stack entry is replaced with Dest.Chooser rather than popped, so back returns
 * to the chooser. On later steps only the wizard step changes.
 */
internal fun internalWizardBack(stack: MutableList<Dest>, state: MutableState<InternalWizardState>) {
    if (state.value.step == InternalWizardStep.INTRO) stack[stack.lastIndex] = Dest.Chooser
    else state.value = state.value.back()
}

internal fun finishInternalWizard(
    model: AppModel,
    saving: MutableState<Boolean>,
    state: MutableState<InternalWizardState>,
    stack: MutableList<Dest>,
) {
    // saveInternal is called directly, not in a coroutine, so saving is set and cleared within
    // this one call.
    saving.value = true
    val wizard = state.value
    val profile = wizard.assembledProfile
    // wizard.synced is passed so the save follows the toggle as it was when Add was pressed.
    val outcome = model.saveInternal(profile, wizard.password, wizard.synced)
    when (outcome) {
        SaveOutcome.Saved -> {
            // The connection is enabled only after a successful save, using the id of the profile
            // that was saved.
            if (wizard.connectNow) model.enable(profile.id)
            stack.removeAt(stack.lastIndex)
        }
        is SaveOutcome.InvalidInternal -> state.value = wizard.applyIssues(outcome.issues)
        is SaveOutcome.Failed -> state.value = wizard.applyFailure(outcome.message)
        is SaveOutcome.Invalid -> Unit
    }
    // Every outcome, including Invalid, which leaves the state unchanged, ends by clearing the
    // flag.
    saving.value = false
}

/**
 * Returns a title and an optional subtitle for each step; REVIEW has no subtitle.
 */
internal fun stepTitles(step: InternalWizardStep): Pair<String, String?> = when (step) {
    InternalWizardStep.INTRO -> tr("Внутренняя сеть") to
        tr("Подключение к FortiGate открывает сети компании: адреса и имена из вашего списка пойдут через шлюз, всё остальное — как обычно.")
    InternalWizardStep.GATEWAY -> tr("Куда подключаемся") to
        tr("Название нужно только вам, адрес шлюза дают в ИТ-отделе.")
    InternalWizardStep.CERTIFICATE -> tr("Сертификат шлюза") to
        tr("Контур проверяет, что отвечает именно ваш шлюз.")
    InternalWizardStep.LOGIN -> tr("Вход") to tr("Учётная запись для шлюза.")
    InternalWizardStep.ROUTES -> tr("Что идёт через шлюз") to
        tr("Адреса и сети внутренней сети компании.")
    InternalWizardStep.NAMES -> tr("Внутренние имена") to
        tr("Нужно, если во внутренней сети обращаются по именам, а не по адресам.")
    InternalWizardStep.REVIEW -> tr("Проверьте и добавьте") to null
}

// region fields

internal fun internalWizardContentEdit(
    set: (InternalWizardState) -> Unit,
    state: InternalWizardState,
    transform: (InternalWizardState) -> InternalWizardState,
) = set(state.edited(transform))

/**
 * Emits list items only for the current step. LOGIN and NAMES add two sections each; REVIEW adds
 * two or three.
 */
internal fun LazyListScope.internalWizardContent(
    state: InternalWizardState,
    set: (InternalWizardState) -> Unit,
    model: AppModel,
    probe: (Boolean) -> Unit,
) {
    val profile = state.profile
    when (state.step) {
        InternalWizardStep.INTRO -> item { IntroCard() }

        InternalWizardStep.GATEWAY -> item {
            Section(footer = tr("Адрес — IP или имя, например vpn.company.ru. Порт обычно 443.")) {
                with(InternalWizardFieldsContent(profile, set, state)) { invoke() }
            }
        }

        InternalWizardStep.CERTIFICATE -> item {
            Section(footer = tr("Если шлюз недоступен, проверьте адрес на прошлом шаге и что телефон в нужной сети.")) {
                with(CertificateStatusContent(state)) { Content() }
            }
        }

        InternalWizardStep.LOGIN -> {
            item {
                Section(footer = tr("Вход по одноразовому коду (2FA) пока не поддерживается.")) {
                    with(UsernamePasswordFields(profile, set, state)) { Content() }
                }
            }
            item {
                Section { with(DisclosureContent(profile, set, state)) { Content() } }
            }
        }

        InternalWizardStep.ROUTES -> item {
            Section(footer = tr("Сети в формате CIDR, например 10.0.0.0/8 или 192.168.10.0/24; отдельный адрес — 10.1.2.3/32. Остальной трафик пойдёт мимо шлюза.")) {
                with(AddressesFieldContent(state, set)) { Content() }
            }
        }

        InternalWizardStep.NAMES -> {
            item {
                Section(tr("Домены"), tr("Например, corp.company.ru. Эти имена и их поддомены спросит DNS шлюза.")) {
                    DomainsFieldSection(state, set)(this)
                }
            }
            item {
                Section(footer = tr("Если оставить пустым, Контур возьмёт DNS у шлюза.")) {
                    DnsServerFieldSection(profile, set, state)(this)
                }
            }
        }

        InternalWizardStep.REVIEW -> {
            // Built from the same assembledProfile that finishInternalWizard saves, so the summary
            // shows exactly what will be stored.
            val review = state.assembledProfile
            item {
                Section { ProfileSummarySection(review, state)(this) }
            }
            item {
                Section(footer = tr("При первом подключении Android попросит разрешить VPN-подключение.")) {
                    SyncSection(model, state, set)(this)
                }
            }
            // The failure note appears only while state.failure is set, for example after
            // applyFailure stores a save error message.
            state.failure?.let { failure ->
                item { Section { with(InternalWizardNoteContent(failure)) { invoke() } } }
            }
        }
    }
}

// endregion

// region helpers

/** The intro step's card: the internal-network tile. */
@Composable
private fun IntroCard() = IconTile(Icons.Filled.Business, Brand.internalTop, Brand.internalBottom, 56.dp)

/**
 * Tapping anywhere on the row sends the inverse of checked. The Switch also reports its own
 * changes through the same onChange, so both paths update the same value.
 */
@Composable
fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// endregion
