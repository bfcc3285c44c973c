/*
 * Provides the Compose UI for internal connection profiles: a list row, a dialog for choosing how
 * the gateway holder pauses, a detail screen with a delete confirmation, and an editor, plus the
 * helper that saves an edited profile. Every screen reads live values from AppModel state flows
 * through collectAsState and sends user actions back as AppModel calls. Navigation goes through a
 * shared MutableList<Dest>, where going back removes the last entry. The editor keeps list fields
 * as newline-joined text and turns them back into lists only when saving.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.SaveOutcome
import com.obvato.phone.core.CertificateFingerprint
import com.obvato.phone.core.GatewayHolderPrompt
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.splitEntries
import com.obvato.phone.core.tr
import com.obvato.phone.forti.CertificateCheck
import com.obvato.phone.forti.InternalTunnelException
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

@Composable
fun InternalRow(
    model: AppModel,
    profile: InternalProfile,
    tunnel: TunnelState,
    onOpen: () -> Unit
) {
    // A slot switch is pending for this profile, but the tunnel is not on it yet.
    val slotPending by model.slotPending.collectAsState()
    // Pending holds only while the id is listed in slotPending and the connection's active id is
    // still a different profile; once the tunnel reports this profile as active, the row shows its
    // real status even if slotPending still lists it.
    val pending = profile.id in slotPending &&
        profile.id != tunnel.forConnection(profile.id).activeId
    // When pending, the connecting text in the warning colour replaces statusLine, and the toggle
    // below is forced to CONNECTING to match.
    val (line, color) = if (pending) tr("Подключение…") to Brand.warning
    else statusLine(tunnel, profile.id)
    val toggle = if (pending) ToggleState.CONNECTING
    else toggleState(model, profile.id, tunnel)
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        InternalMark(toggle)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(profile.displayName, Modifier.weight(1f),
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1)
                // A badge appears only when sync exists, its status has badges, and there is an
                // entry for this profile id; otherwise nothing is added to the title row.
                model.sync?.status?.collectAsState()?.value
                    ?.badges?.get(profile.id)?.let { badge ->
                        Spacer(Modifier.width(6.dp))
                        SyncBadgeIcon(badge)
                    }
            }
            Text(line, color = color, fontSize = 13.sp, maxLines = 2)
            // An empty stored password is treated the same as a missing one.
            if (model.internalPassword(profile.id).isNullOrEmpty()) {
                Text(tr("Пароль не задан"), color = Brand.warning,
                    fontSize = 13.sp)
            }
        }
        // The click always goes to model.toggle, whatever state the toggle is showing.
        TunnelToggle(toggle, profile.displayName) {
            model.toggle(profile.id)
        }
    }
}

/**
 * Lets the user pick how the gateway holder pauses before the gateway
 * is connected.
 */
@Composable
fun GatewayHolderDialog(
    model: AppModel,
    prompt: GatewayHolderPrompt
) {
    // Keyed on prompt, so each new prompt starts again from WHILE_CONNECTED instead of keeping the
    // previous dialog's choice.
    var choice by remember(prompt) {
        mutableStateOf(GatewayPauseChoice.WHILE_CONNECTED)
    }
    // Outside taps and Cancel both only dismiss the prompt; the selected option reaches the model
    // only through connectGateway together with prompt.id.
    AlertDialog(
        onDismissRequest = { model.dismissGatewayPrompt() },
        confirmButton = {
            TextButton(onClick = {
                model.connectGateway(prompt.id, choice)
            }) { Text(tr("Подключить")) }
        },
        dismissButton = {
            TextButton(onClick = { model.dismissGatewayPrompt() }) {
                Text(tr("Отмена"))
            }
        },
        title = { Text(prompt.title) },
        text = {
            Column {
                Text(prompt.message, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                // Builds one row per enum entry, in declaration order, and makes the whole row the
                // selectable target.
                GatewayPauseChoice.entries.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = choice == option,
                            role = Role.RadioButton
                        ) { choice = option }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the row's selectable modifier handles the tap, which
                        // keeps a single click target and a single announced radio role.
                        RadioButton(
                            selected = choice == option, onClick = null
                        )
                        Spacer(Modifier.width(8.dp))
                        // Each option's label is built with the device title, so the wording can
                        // name this device.
                        Text(option.title(model.thisDeviceTitle))
                    }
                }
            }
        }
    )
}

@Composable
fun InternalDetailScreen(
    model: AppModel,
    id: UUID,
    stack: MutableList<Dest>
) {
    val configuration by model.configuration.collectAsState()
    val state by model.tunnelState.collectAsState()
    val headerLines by model.headerLines.collectAsState()
    // The profile is looked up again on each recomposition; it is null once the profile is
    // deleted, for example right after deleteInternal.
    val profile = configuration.profile(id)
    val confirmDelete = remember { mutableStateOf(false) }
    // Pops the top destination; the stack must not be empty, because on an empty list lastIndex is
    // -1 and removeAt throws.
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    if (profile == null) {
        BrandScreen(
            tr("Подключение"), headerLines = headerLines,
            onBack = back
        ) { item { ProfileGone() } }
        // Returns early so no tunnel state or toggle is read for a profile that no longer exists.
        return
    }
    val connectionState = state.forConnection(id)
    // True only when this profile is the one currently holding the tunnel for its connection;
    // other profiles sharing that connection are not controllable.
    val controllable = connectionState.activeId == id
    val (line, color) = statusLine(connectionState, id)
    // A paused phase counts only for the controllable profile, so a sibling profile never shows as
    // paused.
    val paused = controllable && connectionState.phase == TunnelPhase.PAUSED
    val slotPending = model.slotPending.collectAsState()
    // Only the connection that holds the tunnel reports its own failure.
    val detail = connectionState.detail?.takeIf { controllable }
    // Null whenever detail is null; otherwise the certificate fingerprint is pulled out of the
    // failure detail by the InternalTunnelException companion.
    val fingerprint = detail
        ?.let(InternalTunnelException.Companion::certificateFingerprint)
    // While a slot switch is pending the toggle shows connecting, as in the connections list.
    val toggle = if (id in slotPending.value && id != connectionState.activeId) ToggleState.CONNECTING
    else toggleState(model, id, state)
    BrandScreen(
        profile.displayName,
        onBack = back,
        headerLines = headerLines,
        actions = {
            TunnelToggle(toggle, profile.displayName) { model.toggle(id) }
        }
    ) {
        item {
            InternalDetailStatusItem(paused, line, color, model, id, detail, controllable,
                connectionState, fingerprint, slotPending)
        }
        item { InternalDetailGatewayItem(profile) }
        item { InternalDetailItem(stack, profile, confirmDelete) }
    }
    // Confirm hides the dialog, deletes, then pops, so the screen leaves right after deletion
    // instead of rendering ProfileGone.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    model.deleteInternal(id)
                    back()
                }) { Text(tr("Удалить")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(tr("Отмена"))
                }
            },
            title = {
                Text(tr(
                    "Удалить подключение «%s»?", profile.displayName
                ))
            },
            text = {
                Text(tr("Это действие нельзя отменить."))
            }
        )
    }
}

/** Shown when the profile a screen was opened for no longer exists. */
@Composable
private fun ProfileGone() = NoteText(tr("Подключение удалено."))

@Composable
fun InternalEditorScreen(
    model: AppModel,
    dest: Dest.InternalEditor,
    stack: MutableList<Dest>
) {
    val headerLines by model.headerLines.collectAsState()
    val scope = rememberCoroutineScope()
    // Not keyed, so the draft is seeded from dest.profile once and later edits stay local until
    // saved.
    val draft = remember { mutableStateOf(dest.profile) }
    val passwordText = remember { mutableStateOf("") }
    // Lists are edited as one entry per line; for example addresses ["a", "b"] show as "a\nb", and
    // save splits the text back into a list.
    val addressText = remember {
        mutableStateOf(dest.profile.addresses.joinToString("\n"))
    }
    val domainsText = remember {
        mutableStateOf(dest.profile.domains.joinToString("\n"))
    }
    val certificateText = remember {
        mutableStateOf(dest.profile.trustedCertificates.joinToString("\n"))
    }
    val issues = remember { mutableStateOf(emptyList<ProfileIssue>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val check = remember { mutableStateOf<CertificateCheck>(CertificateCheck.Idle) }
    val synced = remember {
        // New profiles start as synced; existing ones take their current setting from the model.
        mutableStateOf(dest.isNew || model.internalSynced(dest.profile.id))
    }
    // Computed once per profile id, so a password typed in this session does not change this flag.
    val hasStoredPassword = remember(dest.profile.id) {
        !model.internalPassword(dest.profile.id).isNullOrEmpty()
    }
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    // The save action is assembled from the same state holders that the sections below edit.
    val save = InternalEditorSave(model, back, error, draft, addressText, domainsText,
        certificateText, passwordText, synced, issues)

    BrandScreen(
        if (dest.isNew) {
            tr("Новое подключение")
        } else {
            tr("Подключение")
        },
        onBack = back,
        headerLines = headerLines,
        actions = {
            TextButton(onClick = save) { Text(tr("Сохранить")) }
        }
    ) {
        item { GatewaySectionItem(draft, issues) }
        // LoginSectionItem is created here and its Content is called in its scope.
        item { with(LoginSectionItem(hasStoredPassword, draft, issues, passwordText)) { Content() } }
        item { InternalEditorAddressesSection(addressText, issues) }
        item { InternalEditorDomainsSection(domainsText, issues, draft) }
        item { EditorCertificatesItem(scope, certificateText, issues, draft, check) }
        item { InternalEditorDeviceSection(draft) }
        item { ViaExitHintItem(draft) }
        val sync = model.sync
        // The sync option appears only when sync exists and is enabled, and never for a profile
        // that has not been saved yet.
        if (sync != null && sync.enabled && !dest.isNew) {
            item { InternalEditorSyncItem(synced) }
        }
        // The error row comes last and is shown only while a failure message is set.
        error.value?.let { message ->
            item { EditorErrorItem(message) }
        }
    }
}

/**
 * Saves the edited profile with the text fields parsed back into lists. The error is cleared first
 * so an old failure message does not stay next to a new result; only Saved leaves the editor.
 */
internal fun save(
    model: AppModel,
    back: () -> Unit,
    failure: MutableState<String?>,
    profile: MutableState<InternalProfile>,
    addresses: MutableState<String>,
    domains: MutableState<String>,
    certificates: MutableState<String>,
    password: MutableState<String>,
    synced: MutableState<Boolean>,
    issues: MutableState<List<ProfileIssue>>,
) {
    failure.value = null
    // Every field other than addresses, domains and trusted certificates is taken unchanged from
    // the draft.
    val assembled = profile.value.copy(
        addresses = lines(addresses.value),
        domains = lines(domains.value),
        trustedCertificates = CertificateFingerprint.normalizedList(certificates.value)
    )
    // InvalidInternal replaces the shown issues, and Failed sets only the message, so earlier
    // issues stay visible; Invalid changes nothing and the editor stays open.
    when (val outcome = model.saveInternal(assembled, password.value, synced.value)) {
        SaveOutcome.Saved -> back()
        is SaveOutcome.InvalidInternal -> issues.value = outcome.issues
        is SaveOutcome.Failed -> failure.value = outcome.message
        is SaveOutcome.Invalid -> Unit
    }
}

/** Splits a text field into its entries. */
private fun lines(text: String): List<String> =
    splitEntries(text)
