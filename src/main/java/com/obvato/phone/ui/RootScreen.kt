/*
 * Builds the app's root UI: a back stack of destinations kept in Compose state and layered over
 * two bottom tabs, plus the rows and status helpers used by the connection and settings lists.
 * RootScreen owns the stack and the selected tab. It pushes the wizard for a pending import or a
 * resumable setup, pops on back, and animates to whatever sits on top. Tabs, the tab screens and
 * the settings rows navigate only by adding Dest values to that same list, so every push flows
 * back into RootScreen's animation. toggleState and statusLine both read the state of one
 * connection and treat any connection other than the active one as off.
 */
package com.obvato.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.LanguageChoice
import com.obvato.phone.R
import com.obvato.phone.ResumableSetup
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.LicenseBanner
import com.obvato.phone.core.SyncBadge
import com.obvato.phone.core.tr
import com.obvato.phone.forti.InternalTunnelException
import com.obvato.phone.tunnel.TunnelPhase
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID

// Top-level navigation: a back stack kept in Compose state. The tabs show
// while the stack is empty.

@Composable
fun RootScreen(
    model: AppModel,
    pendingImport: String?,
    onImportConsumed: () -> Unit,
) {
    // Everything below is keyed on the language, so a change rebuilds every screen.
    val language by model.language.collectAsState()
    // Kept with remember, so the stack does not survive recreation of the activity, while the tab
    // below uses rememberSaveable and is restored.
    val stack = remember { mutableStateListOf<Dest>() }
    val tab = rememberSaveable { mutableStateOf(Tab.CONNECTIONS) }

    // A link opened from outside lands straight in the wizard.
    LaunchedEffect(pendingImport) {
        // The effect reruns each time pendingImport changes; a null value leaves the stack as it
        // is.
        if (pendingImport != null) {
            // Clearing first makes the wizard the only screen, and resetting the tab means backing
            // out of it lands on the connections tab.
            stack.clear()
            tab.value = Tab.CONNECTIONS
            stack.add(Dest.Wizard)
        }
    }

    // Resume a setup that did not finish, unless an import is pending or a
    // screen is already open.
    LaunchedEffect(Unit) {
        // The import effect above has already opened the wizard, so a resumed setup must not be
        // stacked on top of it.
        if (pendingImport != null) return@LaunchedEffect
        // A null result means there is nothing to resume, and the stack stays empty.
        val setup = model.resumableSetup() ?: return@LaunchedEffect
        // A screen that is already on the stack stays on top, and no resumed setup is pushed over
        // it.
        if (stack.isNotEmpty()) return@LaunchedEffect
        tab.value = Tab.CONNECTIONS
        stack.add(
            when (setup) {
                // An editor setup carries its draft, its direct additions and its script flag into
                // the destination unchanged.
                ResumableSetup.Wizard -> Dest.Wizard
                is ResumableSetup.Editor -> Dest.Editor(
                    setup.draft,
                    setup.directAdditions,
                    setup.openScript,
                )
            },
        )
    }

    // Back pops the stack; with an empty stack the system handles it.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }

    // Null when the stack is empty; the animated content then receives null as its target.
    val top = stack.lastOrNull()
    // A stack shallower than the one shown before is a step back; a push or a replaced top is not.
    val shownDepth = remember { intArrayOf(0) }
    // For example, with a shown depth of 2: popping to 1 gives 1 >= 2, false, so the move is a
    // step back; pushing to 3 is forward; replacing the top keeps 2 >= 2, which also counts as
    // forward.
    val forward = stack.size >= shownDepth[0]
    // SideEffect runs only after a composition is applied, so the recorded depth always matches
    // what was last shown. Writing to a plain IntArray triggers no recomposition.
    SideEffect { shownDepth[0] = stack.size }
    // key drops all remembered state inside this block when the language changes, including scroll
    // positions and dialogs opened below it.
    key(language) {
    // HeaderHost receives the top destination, or the selected tab when the stack is empty, along
    // with a snapshot of the stack followed by every Tab entry.
    HeaderHost(top ?: tab.value, stack.toList() + Tab.entries) {
    // The target is the top destination, so switching tabs while the stack is empty keeps the
    // target at null and plays no slide. The spec reads forward from this composition; each slide
    // moves a quarter of the width, for example 270 px on a 1080 px screen.
    AnimatedContent(
        targetState = top,
        // Entering a screen slides in from the right, going back slides the
        // other way.
        transitionSpec = {
            (slideInHorizontally { if (forward) it / 4 else -it / 4 } + fadeIn())
                .togetherWith(slideOutHorizontally { if (forward) -it / 4 else it / 4 } + fadeOut())
                .using(SizeTransform(clip = false))
        },
        label = "navigation",
    ) { destination ->
        RootAnimatedContent(destination, tab, model, stack, pendingImport, onImportConsumed)
    }
    }
    }

    // Shown over whatever screen is open.
    model.gatewayPrompt.collectAsState().value?.let { pending ->
        GatewayHolderDialog(model, pending)
    }
}

/**
 * Shows the selected tab's content above a bottom navigation bar. The caller owns the selected
 * tab, and onTab is the only way these items change it.
 */
@Composable
internal fun Tabs(
    model: AppModel,
    tab: Tab,
    onTab: (Tab) -> Unit,
    stack: SnapshotStateList<Dest>,
) {
    Column(Modifier.fillMaxWidth()) {
        // weight(1f) gives the tab content the height the navigation bar leaves free.
        Column(Modifier.weight(1f)) {
            when (tab) {
                Tab.CONNECTIONS -> ConnectionsTab(model, stack)
                Tab.SETTINGS -> SettingsTab(model, stack)
            }
        }
        NavigationBar(containerColor = brandColors.cell) {
            // Both items share these colours: blue when selected, with an indicator of the same
            // blue at 14% opacity.
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = Brand.blue,
                selectedTextColor = Brand.blue,
                indicatorColor = Brand.blue.copy(alpha = 0.14f),
                unselectedIconColor = brandColors.secondaryText,
                unselectedTextColor = brandColors.secondaryText,
            )
            // Each item compares its own entry with tab, so exactly one of the two is marked
            // selected.
            NavigationBarItem(
                selected = tab == Tab.CONNECTIONS,
                onClick = { onTab(Tab.CONNECTIONS) },
                icon = { Icon(painterResource(R.drawable.ic_network), contentDescription = null) },
                label = { Text(tr("Подключения")) },
                colors = colors,
            )
            NavigationBarItem(
                selected = tab == Tab.SETTINGS,
                onClick = { onTab(Tab.SETTINGS) },
                icon = { Icon(painterResource(R.drawable.ic_settings), contentDescription = null) },
                label = { Text(tr("Настройки")) },
                colors = colors,
            )
        }
    }
}

/**
 * Only the connection the tunnel is serving shows its phase; every other one
 * reads as off.
 */
fun toggleState(model: AppModel, id: UUID, all: TunnelState): ToggleState {
    // The state is looked up per connection, but it still names the single connection the tunnel
    // is serving.
    val state = all.forConnection(id)
    // For example, while the tunnel serves connection A, asking for B returns OFF even if A is
    // connected.
    if (state.activeId != id) return ToggleState.OFF
    // The when covers every TunnelPhase as an expression, so a new phase must be mapped here
    // before this compiles.
    return when (state.phase) {
        TunnelPhase.OFF -> ToggleState.OFF
        TunnelPhase.CONNECTING -> ToggleState.CONNECTING
        TunnelPhase.CONNECTED -> ToggleState.ON
        TunnelPhase.PAUSED -> ToggleState.PAUSED
        TunnelPhase.FAILED -> ToggleState.FAILED
    }
}

/** Status text and colour of one connection's row. */
@Composable
fun statusLine(all: TunnelState, id: UUID): Pair<String, Color> {
    val state = all.forConnection(id)
    // Another connection's state says nothing about this one.
    if (state.activeId != id) {
        // Any connection other than the active one gets the same text and colour as an OFF phase.
        return tr("Отключено") to brandColors.secondaryText
    }
    return when (state.phase) {
        TunnelPhase.OFF -> tr("Отключено") to brandColors.secondaryText
        // Progress detail from the tunnel replaces the default connecting text whenever it is
        // present.
        TunnelPhase.CONNECTING -> (state.detail ?: tr("Подключение…")) to Brand.warning
        // listOfNotNull drops a missing start time, so the line reads just the label, with no
        // trailing separator.
        TunnelPhase.CONNECTED -> listOfNotNull(
            tr("Подключено"),
            state.connectedSinceMs?.let(::relativeTime),
        ).joinToString(" · ") to Brand.connected
        // As with connecting, detail overrides the default pause text.
        TunnelPhase.PAUSED -> (state.detail ?: tr("Пауза")) to brandColors.secondaryText
        // With no detail the line is just the error label; otherwise the label and the first line
        // of the detail, formatted by display, are joined with a separator.
        TunnelPhase.FAILED -> listOfNotNull(
            tr("Ошибка"),
            // Only the first line of the detail is shown.
            state.detail?.lineSequence()?.firstOrNull()
                ?.let { InternalTunnelException.display(it) },
        ).joinToString(" · ") to Brand.error
    }
}

/**
 * Passes the configuration and tunnel state on as State objects, not as values, so each list item
 * reads them where it is drawn.
 */
@Composable
private fun ConnectionsTab(model: AppModel, stack: MutableList<Dest>) {
    val config = model.configuration.collectAsState()
    val tunnelState = model.tunnelState.collectAsState()
    val note by model.note.collectAsState()
    val headerLines by model.headerLines.collectAsState()
    val licenseReport by model.licenseReport.collectAsState()
    BrandScreen(
        tr("Подключения"),
        true,
        headerLines,
        actions = {
            IconButton(onClick = { stack.add(Dest.Chooser) }) {
                Icon(painterResource(R.drawable.ic_add), contentDescription = null, modifier = Modifier.size(24.dp))
            }
        },
    ) {
        // The time is read in seconds whenever this content recomposes, so the banner changes only
        // when something triggers a recomposition.
        val banner = LicenseBanner.of(licenseReport, System.currentTimeMillis() / 1000)
        if (banner != null) {
            // Tapping the banner opens the license screen over the tabs.
            item { ConnectionsTabLicenseItem(banner, stack) }
        }
        // The note item is added only while a note is set.
        note?.let { message ->
            item { ConnectionsTabNoteItem(message, model) }
        }
        item { ConnectionsTabExitsItem(stack, config, model, tunnelState) }
        item { InternalConnectionsSection(stack, config, model, tunnelState) }
    }
}

/**
 * Shows a small icon for a profile's sync state, with a spoken description for each of the three
 * badges.
 */
@Composable
fun SyncBadgeIcon(badge: SyncBadge) {
    val icon = when (badge) {
        SyncBadge.SYNCED -> Icons.Filled.Public
        SyncBadge.PENDING -> Icons.Filled.CloudUpload
        SyncBadge.BLOCKED -> Icons.Filled.ErrorOutline
    }
    val description = when (badge) {
        SyncBadge.SYNCED -> tr("Синхронизирован через сайт Контура")
        SyncBadge.PENDING -> tr("Ещё не выгружен на сайт Контура")
        SyncBadge.BLOCKED -> tr("Синхронизация не проходит")
    }
    // Only BLOCKED is tinted as an error; the other badges use the secondary text colour.
    val tint = if (badge == SyncBadge.BLOCKED) Brand.error else brandColors.secondaryText
    Icon(icon, description, Modifier.size(14.dp), tint)
}

/**
 * Draws one exit profile: a flag tile, the name with an optional sync badge, the status line, an
 * optional warning and the on/off toggle.
 */
@Composable
internal fun ExitRow(
    model: AppModel,
    profile: ExitProfile,
    state: TunnelState,
    onClick: () -> Unit,
) {
    val (status, statusColor) = statusLine(state, profile.id)
    // Without a private key this phone has not been added on the server yet.
    val missingKey = remember(profile.id) {
        // Remembered per profile id, so the check does not run again when the secrets change while
        // the row stays on screen.
        model.secrets(profile.id)?.privateKey.isNullOrEmpty()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlagTile(profile.countryCode, toggleState(model, profile.id, state))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    profile.displayName,
                    Modifier.weight(1f, fill = false),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // With sync absent, or with no badge for this profile id, nothing is drawn after
                // the name.
                val syncStatus = model.sync?.status?.collectAsState()
                val badge = syncStatus?.value?.badges?.get(profile.id)
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    SyncBadgeIcon(badge)
                }
            }
            // The status can run to two lines, for example a connecting detail; the name is held
            // to one line.
            Text(status, color = statusColor, fontSize = 13.sp, maxLines = 2)
            if (missingKey) {
                Text(
                    tr("Телефон ещё не добавлен на VPS"),
                    color = Brand.warning,
                    fontSize = 13.sp,
                )
            }
        }
        // The toggle shows the same state as the flag tile, and a tap hands the profile id to the
        // model.
        TunnelToggle(toggleState(model, profile.id, state), profile.displayName) {
            model.toggle(profile.id)
        }
    }
}

/**
 * The row for traffic that bypasses every exit. A count of zero shows the empty-list text; any
 * other count, such as 3, is put into the %d of the translated message.
 */
@Composable
internal fun DirectRow(directCount: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DirectMark()
        Spacer(Modifier.width(12.dp))
        Column {
            Text(tr("Прямо в интернет"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = if (directCount == 0) tr("Список пуст")
                else tr("Записей мимо выхода: %d", directCount),
                fontSize = 13.sp,
                color = brandColors.secondaryText,
            )
        }
    }
}

/**
 * Lists the license section, then the sync section, then the general settings; the first two
 * appear only when the model provides those features.
 */
@Composable
private fun SettingsTab(model: AppModel, stack: SnapshotStateList<Dest>) {
    val headerLines = model.headerLines.collectAsState()
    val languageChoice = model.languageChoice.collectAsState()
    val language = model.language.collectAsState()
    // The context is read during composition and handed to the settings item.
    val context = LocalContext.current
    BrandScreen(tr("Настройки"), true, headerLines.value) {
        // Only when license sync is configured.
        model.licenseSync?.let { sync ->
            item { LicenseSection(sync.registration.collectAsState(), stack) }
        }
        // Only when sync is configured.
        if (model.sync != null) {
            item { SyncSettingsSection(stack) }
        }
        item { SettingsTabItem(model, headerLines, stack, languageChoice, language, context) }
    }
}

/** The license row, with the signed-in account; opens the license screen. */
@Composable
private fun LicenseSection(registration: State<DeviceRegistration>, stack: MutableList<Dest>) {
    // The trailing slot shows the account from the registration state instead of a chevron.
    Section {
        SettingsRow(tr("Лицензия"), Icons.Filled.VerifiedUser, Brand.blue, { stack.add(Dest.License) }) {
            SettingsAccountText(registration)
        }
    }
}

/** The profile sync row; opens the sync screen. */
@Composable
private fun SyncSettingsSection(stack: MutableList<Dest>) {
    Section {
        SettingsRow(tr("Синхронизация"), Icons.Filled.Sync, Brand.blue, { stack.add(Dest.Sync) }) {
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = brandColors.secondaryText)
        }
    }
}

/**
 * A titled row with an icon tile and a trailing slot. A null onClick leaves the row inert and not
 * clickable.
 */
@Composable
internal fun SettingsRow(
    title: String,
    icon: ImageVector,
    iconTint: Color,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    // Because clickable comes before padding, the tap area includes the vertical padding.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(clickable)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, iconTint)
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), fontSize = 17.sp)
        trailing()
    }
}

/**
 * The SYSTEM choice shows the follow-the-system label; any other choice names the effective
 * language, and any language other than RU is named English.
 */
fun languageName(choice: LanguageChoice, effective: AppLanguage): String =
    if (choice == LanguageChoice.SYSTEM) tr("Как в системе")
    else languageName(effective)

/** Each language is named in itself, untranslated. */
fun languageName(language: AppLanguage): String =
    if (language == AppLanguage.RU) "Русский" else "English"
