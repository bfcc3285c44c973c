package com.obvato.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.obvato.phone.core.InternalWizardState
import com.obvato.phone.core.InternalWizardStep
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck
import com.obvato.phone.forti.GatewayCertificateProbe

import kotlinx.coroutines.launch

/** Wizard for adding a FortiGate connection to the company's internal network. */
@Composable
fun InternalWizardScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val configuration by model.configuration.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered once per screen, so later sync changes don't reset the flag; a null sync counts
    // as not synced.
    var wizard by remember { mutableStateOf(InternalWizardState(synced = model.sync?.enabled == true)) }
    var saving by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }

    fun close() {
        // The stack must not be empty here; removeAt(lastIndex) on an empty list throws.
        stack.removeAt(stack.lastIndex)
    }

    // Starts a certificate probe of the gateway when the state asks for one.
    fun startProbe(force: Boolean = false) {
        // beginProbe decides whether a probe is needed; a null request means nothing is launched,
        // but the returned state is still applied.
        val (next, request) = wizard.beginProbe(force)
        wizard = next
        if (request != null) {
            scope.launch {
                // The state is read again when the probe returns rather than captured at launch,
                // so edits made while it ran are kept; the request travels with the result to
                // finishProbe.
                wizard = wizard.finishProbe(GatewayCertificateProbe.run(request.host, request.port), request)
            }
        }
    }

    fun next() {
        wizard = wizard.advance(configuration)
        // Entering the certificate step starts the probe right away, without force.
        if (wizard.step == InternalWizardStep.CERTIFICATE) startProbe()
    }

    fun back() {
        // On the first step Back replaces this destination with the chooser instead of popping it.
        if (wizard.step == InternalWizardStep.INTRO) stack[stack.lastIndex] = Dest.Chooser
        else wizard = wizard.back()
    }

    fun finish() {
        saving = true
        val profile = wizard.assembledProfile
        // The same assembled profile that is saved supplies the id for connecting.
        val outcome = model.saveInternal(profile, wizard.password, wizard.synced)
        when (outcome) {
            SaveOutcome.Saved -> {
                if (wizard.connectNow) model.enable(profile.id)
                close()
            }
            is SaveOutcome.InvalidInternal -> wizard = wizard.applyIssues(outcome.issues)
            is SaveOutcome.Failed -> wizard = wizard.applyFailure(outcome.message)
            is SaveOutcome.Invalid -> Unit
        }
        // Cleared after every outcome, including an ignored Invalid one.
        saving = false
    }

    BackHandler { back() }

    val step = wizard.step
    val probe = wizard.probe
    // A certificate whose digest is already pinned doesn't ask for trust again.
    val unknown = (probe as? CertificateCheck.Unknown)?.takeUnless { wizard.isPinned(it.digest) }
    // A failure the user chose to skip no longer blocks the step or offers a retry.
    val probeFailed = probe is CertificateCheck.Failed && !wizard.probeSkipped
    val nextLabel = when {
        step == InternalWizardStep.INTRO -> tr("Начать")
        step == InternalWizardStep.REVIEW -> tr("Добавить")
        // An unknown certificate takes priority over a failed probe when choosing the label.
        step == InternalWizardStep.CERTIFICATE && unknown != null -> tr("Доверять и продолжить")
        step == InternalWizardStep.CERTIFICATE && probeFailed -> tr("Проверить ещё раз")
        // Skip is offered only when both the domain list and the DNS server are blank.
        step == InternalWizardStep.NAMES &&
            wizard.domainsText.isBlank() && wizard.profile.dnsServer.isBlank() -> tr("Пропустить")
        else -> tr("Далее")
    }
    // On the certificate step the button waits until the probe has a result.
    val nextEnabled = step != InternalWizardStep.CERTIFICATE || unknown != null || probeFailed ||
        wizard.certificateReady
    stepTitles(step)

    BrandFrame(
        title = tr("Новое подключение"),
        headerLines = headerLines,
        onBack = ::back,
        primary = {
            WizardAction(
                label = nextLabel,
                enabled = nextEnabled,
                loading = saving,
                onClick = {
                    when (step) {
                        InternalWizardStep.REVIEW -> finish()
                        InternalWizardStep.CERTIFICATE -> {
                            when {
                                // This press only pins the digest; it doesn't advance the step.
                                unknown != null -> wizard = wizard.pinCertificate(unknown.digest)
                                // Retries without force, the same way as entering the step.
                                probeFailed -> startProbe()
                                else -> next()
                            }
                        }
                        else -> next()
                    }
                },
            )
        },
    ) {
        // Pages are keyed by step, so each step gets its own page.
        WizardPages(wizard, { it.step }, wizard.movingForward) { page ->
            LazyColumn {
                internalWizardContent(
                    state = page,
                    set = { wizard = it },
                    model = model,
                    probe = { force -> startProbe(force) },
                )
            }
        }
    }

    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(onClick = { confirmExit = false; close() }) { Text(tr("Выйти")) } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text(tr("Остаться")) } },
            title = { Text(tr("Прервать добавление?")) },
            text = { Text(tr("Введённые данные не сохранятся.")) },
        )
    }
}

private fun stepTitles(step: InternalWizardStep): Pair<String, String?> = when (step) {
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

private fun LazyListScope.internalWizardContent(
    state: InternalWizardState,
    set: (InternalWizardState) -> Unit,
    model: AppModel,
    probe: (Boolean) -> Unit,
) {
    // Every field change goes through edited, so the state sees each edit.
    fun edit(transform: (InternalWizardState) -> InternalWizardState) = set(state.edited(transform))
    val profile = state.profile
    when (state.step) {
        InternalWizardStep.INTRO -> item { IntroCard() }

        InternalWizardStep.GATEWAY -> item {
            Section(footer = tr("Адрес — IP или имя, например vpn.company.ru. Порт обычно 443.")) {
                gatewayFields(profile, { p -> edit { it.withProfile(p) } }, state)
            }
        }

        InternalWizardStep.CERTIFICATE -> item {
            Section(footer = tr("Если шлюз недоступен, проверьте адрес на прошлом шаге и что телефон в нужной сети.")) {
                certificateInfo(state)
            }
        }

        InternalWizardStep.LOGIN -> {
            item {
                Section(footer = tr("Вход по одноразовому коду (2FA) пока не поддерживается.")) {
                    loginForm(profile, { p -> edit { it.withProfile(p) } }, state)
                }
            }
            item {
                Section { loginExtras(profile, { p -> edit { it.withProfile(p) } }, state) }
            }
        }

        InternalWizardStep.ROUTES -> item {
            Section(footer = tr("Сети в формате CIDR, например 10.0.0.0/8 или 192.168.10.0/24; отдельный адрес — 10.1.2.3/32. Остальной трафик пойдёт мимо шлюза.")) {
                routeFields(state, ::edit)
            }
        }

        InternalWizardStep.NAMES -> {
            item {
                Section(tr("Домены"), tr("Например, corp.company.ru. Эти имена и их поддомены спросит DNS шлюза.")) {
                    nameFields(state, ::edit)
                }
            }
            item {
                Section(footer = tr("Если оставить пустым, Контур возьмёт DNS у шлюза.")) {
                    dnsFields(profile, { p -> edit { it.withProfile(p) } }, state)
                }
            }
        }

        InternalWizardStep.REVIEW -> {
            // Built the same way as the profile finish() saves, so the summary matches what is
            // stored.
            val review = state.assembledProfile
            item {
                Section { reviewSummary(review, state) }
            }
            item {
                Section(footer = tr("При первом подключении Android попросит разрешить VPN-подключение.")) {
                    vpnPrompt(model, state, set)
                }
            }
            // A failure message appears only on the review step, after a save has failed.
            state.failure?.let { failure ->
                item { Section { failureText(failure) } }
            }
        }
    }
}

// endregion

// region helpers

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
