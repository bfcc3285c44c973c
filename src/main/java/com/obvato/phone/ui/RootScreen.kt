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
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
    // The stack is only remembered, not saved. Unlike the tab, it is lost when the activity is
    // recreated, and the user comes back to the tabs.
    val stack = remember { mutableStateListOf<Dest>() }
    var tab by rememberSaveable { mutableStateOf(Tab.CONNECTIONS) }
    val context = LocalContext.current

    // A link opened from outside lands straight in the wizard.
    LaunchedEffect(pendingImport) {
        if (pendingImport != null) {
            // Clearing first leaves the wizard as the only screen, so back from it returns to the
            // connections tab.
            stack.clear()
            tab = Tab.CONNECTIONS
            stack.add(Dest.Wizard)
        }
    }

    // Resume a setup that did not finish, unless an import is pending or a
    // screen is already open.
    LaunchedEffect(Unit) {
        // The import check comes first, so a pending link always wins over a resumed setup. The
        // stack check keeps an already open screen from being covered.
        if (pendingImport != null) return@LaunchedEffect
        val setup = model.resumableSetup() ?: return@LaunchedEffect
        if (stack.isNotEmpty()) return@LaunchedEffect
        tab = Tab.CONNECTIONS
        stack.add(
            when (setup) {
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

    val top = stack.lastOrNull()
    // The stack and the tab are held outside this key. A language change keeps the same screens
    // open while everything inside, including remembered row state, is built again.
    key(language) {
    HeaderHost(top ?: tab, stack.toList() + Tab.entries) {
    AnimatedContent(
        targetState = top,
        // Entering a screen slides in from the right, going back slides the
        // other way.
        transitionSpec = {
            val forward = targetState != null
            (slideInHorizontally { if (forward) it / 4 else -it / 4 } + fadeIn())
                .togetherWith(slideOutHorizontally { if (forward) -it / 4 else it / 4 } + fadeOut())
                .using(SizeTransform(clip = false))
        },
        label = "navigation",
    ) { destination ->
        when (destination) {
            is Dest -> when (destination) {
                is Dest.ImportUrl -> ImportReviewScreen(
                    model = model,
                    url = destination.url,
                    onDone = { shouldClose ->
                        if (shouldClose && stack.lastOrNull() is Dest.ImportUrl) {
                            // Every close callback checks the top of the stack before popping. A
                            // screen that is animating out can still call back after another
                            // screen was pushed, and an unchecked pop would remove that other
                            // screen.
                            stack.removeAt(stack.lastIndex)
                        }
                        if (shouldClose) onImportConsumed()
                    },
                )
                Dest.Wizard -> WizardScreen(
                    model = model,
                    pendingImport = pendingImport,
                    onClose = { removed ->
                        // A newly created exit goes on to the editor.
                        if (removed != null && stack.lastOrNull() == Dest.Wizard) {
                            stack.removeAt(stack.lastIndex)
                            // The editor is skipped when one is already further down the stack, so
                            // this path never stacks a second editor.
                            if (!stack.any { it is Dest.Editor }) {
                                stack.add(Dest.Editor(EditorDraft.edit(removed)))
                            }
                        } else if (stack.lastOrNull() == Dest.Wizard) {
                            stack.removeAt(stack.lastIndex)
                        }
                        if (pendingImport != null) onImportConsumed()
                    },
                    onRunWithoutSaving = { draft, script ->
                        if (stack.lastOrNull() == Dest.Wizard) {
                            // The wizard is swapped for an editor that holds the unsaved draft, so
                            // back from the editor skips the wizard.
                            stack.removeAt(stack.lastIndex)
                            stack.add(Dest.Editor(draft, openExtraSetup = script))
                        }
                        if (pendingImport != null) onImportConsumed()
                    },
                )
                // The chooser replaces itself with the next screen, so back from there goes past
                // it to the tabs.
                Dest.Chooser -> ChooserScreen(
                    onImport = {
                        stack.removeAt(stack.lastIndex)
                        stack.add(Dest.Wizard)
                    },
                    onManual = {
                        stack.removeAt(stack.lastIndex)
                        stack.add(Dest.Editor(EditorDraft.blank(), openScript = true))
                    },
                )
                is Dest.Editor -> EditorScreen(
                    model = model,
                    editorDraft = destination.draft,
                    additions = destination.additions,
                    openExtraSetup = destination.openExtraSetup,
                    onAddApp = {
                        if (stack.lastOrNull() is Dest.Editor) {
                            // The editor is replaced, so its draft does not stay on the stack.
                            // Back from the wizard returns to whatever was under the editor.
                            stack.removeAt(stack.lastIndex)
                            stack.add(Dest.Wizard)
                        }
                    },
                    onClose = { nextDraft, saved ->
                        if (saved && nextDraft != null) {
                            // Drafts are told apart by id. A new draft is saved only if orExit()
                            // yields an exit. Otherwise nothing is saved, but the editor still
                            // closes. An existing draft is merged into the stored profile.
                            if (nextDraft.id !in model.configuration.value.connections.map { it.id }) {
                                nextDraft.orExit()?.let { model.saveConnection(it) }
                            } else {
                                val existing = model.configuration.value.connections
                                    .first { it.id == nextDraft.id }
                                model.saveConnection(nextDraft.intoExit(existing))
                            }
                        }
                        if (stack.lastOrNull() is Dest.Editor) stack.removeAt(stack.lastIndex)
                    },
                    onOpenSyncSetup = {
                        if (stack.lastOrNull() is Dest.Editor) stack.add(Dest.SyncAccount)
                    },
                )
                is Dest.DirectList -> DirectListScreen(
                    model = model,
                    highlight = destination.highlight,
                    onClose = { if (stack.lastOrNull() is Dest.DirectList) stack.removeAt(stack.lastIndex) },
                )
                is Dest.Exit -> ExitScreen(
                    model = model,
                    id = destination.id,
                    onEdit = { exit ->
                        if (stack.lastOrNull() is Dest.Exit) {
                            // The editor is pushed over the exit screen, so closing the editor
                            // returns to that exit.
                            stack.add(Dest.Editor(EditorDraft.edit(exit)))
                        }
                    },
                    onOpenSyncSetup = {
                        if (stack.lastOrNull() is Dest.Exit) stack.add(Dest.SyncAccount)
                    },
                    onClose = { if (stack.lastOrNull() is Dest.Exit) stack.removeAt(stack.lastIndex) },
                )
                Dest.SyncAccount -> SyncAccountScreen(model) {
                    if (stack.lastOrNull() is Dest.SyncAccount) stack.removeAt(stack.lastIndex)
                }
                Dest.About -> AboutScreen(model) {
                    if (stack.lastOrNull() is Dest.About) stack.removeAt(stack.lastIndex)
                }
            }
            // Picking a tab clears the stack, so the tab opens at its root.
            null -> Tabs(
                model = model,
                tab = tab,
                onTab = {
                    tab = it
                    stack.clear()
                },
                stack = stack,
            )
        }
    }
    }
    }

    // Shown over whatever screen is open.
    model.gatewayPrompt.collectAsState().value?.let { pending ->
        GatewayHolderDialog(model, pending)
    }
}

@Composable
private fun Tabs(
    model: AppModel,
    tab: Tab,
    onTab: (Tab) -> Unit,
    stack: MutableList<Dest>,
) {
    Column(Modifier.fillMaxWidth()) {
        // The tab content takes all the height left above the navigation bar.
        Column(Modifier.weight(1f)) {
            when (tab) {
                Tab.CONNECTIONS -> ConnectionsTab(model, stack)
                Tab.SETTINGS -> SettingsTab(model, stack)
            }
        }
        NavigationBar(containerColor = brandColors.cell) {
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = Brand.blue,
                selectedTextColor = Brand.blue,
                indicatorColor = Brand.blue.copy(alpha = 0.14f),
                unselectedIconColor = brandColors.secondaryText,
                unselectedTextColor = brandColors.secondaryText,
            )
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
    val state = all.forConnection(id)
    // The phase belongs to the active connection. Any other id reads as off, whatever the phase
    // is.
    if (state.activeId != id) return ToggleState.OFF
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
        return tr("Отключено") to brandColors.secondaryText
    }
    return when (state.phase) {
        TunnelPhase.OFF -> tr("Отключено") to brandColors.secondaryText
        // While connecting or paused, a detail from the tunnel replaces the default text.
        TunnelPhase.CONNECTING -> (state.detail ?: tr("Подключение…")) to Brand.warning
        // The time part is left out until a start time is known. In that case only the label
        // shows, with no separator.
        TunnelPhase.CONNECTED -> listOfNotNull(
            tr("Подключено"),
            state.connectedSinceMs?.let(::relativeTime),
        ).joinToString(" · ") to Brand.connected
        TunnelPhase.PAUSED -> (state.detail ?: tr("Пауза")) to brandColors.secondaryText
        // With no detail, only the error label shows.
        TunnelPhase.FAILED -> listOfNotNull(
            tr("Ошибка"),
            // Only the first line of the detail is shown.
            state.detail?.lineSequence()?.firstOrNull()
                ?.let { InternalTunnelException.display(it) },
        ).joinToString(" · ") to Brand.error
    }
}

@Composable
private fun ConnectionsTab(model: AppModel, stack: MutableList<Dest>) {
    val config by model.configuration.collectAsState()
    val tunnelState by model.tunnelState.collectAsState()
    val note by model.note.collectAsState()
    val headerLines by model.headerLines.collectAsState()
    val licenseReport by model.licenseReport.collectAsState()
    val context = LocalContext.current
    BrandScreen(
        tr("Подключения"),
        true,
        headerLines,
        trailing = {
            IconButton(onClick = { stack.add(Dest.Chooser) }) {
                Icon(painterResource(R.drawable.ic_add), contentDescription = null, modifier = Modifier.size(24.dp))
            }
        },
    ) {
        // The banner takes whole seconds, so 12_345 ms becomes 12. The time is read only when this
        // list recomposes.
        val banner = LicenseBanner.of(licenseReport, System.currentTimeMillis() / 1000)
        if (banner != null) {
            // Tapping the banner opens the sync account screen over the tabs.
            item { LicenseBanner(banner) { stack.add(Dest.SyncAccount) } }
        }
        note?.let { message ->
            item { FooterNote(message) }
        }
        item {
            Column {
                config.connections.forEach { exit ->
                    ExitRow(model, exit, tunnelState) { stack.add(Dest.Exit(exit.id)) }
                }
            }
        }
        item {
            DirectRow(config.direct.size) { stack.add(Dest.DirectList()) }
        }
    }
}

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
    val tint = if (badge == SyncBadge.BLOCKED) Brand.error else brandColors.secondaryText
    Icon(icon, description, Modifier.size(14.dp), tint)
}

@Composable
private fun ExitRow(
    model: AppModel,
    profile: ExitProfile,
    state: TunnelState,
    onClick: () -> Unit,
) {
    val (status, statusColor) = statusLine(state, profile.id)
    // Without a private key this phone has not been added on the server yet.
    val missingKey = remember(profile.id) {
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
                // With no sync configured, no row shows a badge. A connection with no entry in the
                // badge map also shows none.
                val syncStatus = model.sync?.status?.collectAsState()
                val badge = syncStatus?.value?.badges?.get(profile.id)
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    SyncBadgeIcon(badge)
                }
            }
            Text(status, color = statusColor, fontSize = 13.sp, maxLines = 2)
            if (missingKey) {
                Text(
                    tr("Телефон ещё не добавлен на VPS"),
                    color = Brand.warning,
                    fontSize = 13.sp,
                )
            }
        }
        // The toggle and the flag tile use the same mapping, so both always show the same phase.
        TunnelToggle(toggleState(model, profile.id, state), profile.displayName) {
            model.toggle(profile.id)
        }
    }
}

@Composable
private fun DirectRow(directCount: Int, onClick: () -> Unit) {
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
            // Zero shows the empty-list text. Any other count is put into the format string.
            Text(
                text = if (directCount == 0) tr("Список пуст")
                else tr("Записей мимо выхода: %d", directCount),
                fontSize = 13.sp,
                color = brandColors.secondaryText,
            )
        }
    }
}

@Composable
private fun SettingsTab(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val languageChoice by model.languageChoice.collectAsState()
    val language by model.language.collectAsState()
    val context = LocalContext.current
    BrandScreen(tr("Настройки"), true, headerLines) {
        // Only when license sync is configured.
        if (model.licenseSync != null) {
            item { LicenseSection(model, stack) }
        }
        // Only when sync is configured.
        if (model.sync != null) {
            item { SyncSection(model, stack) }
        }
        item {
            Column {
                SettingsRow(tr("Язык"), Icons.Filled.Language, Brand.blue, null) {
                    Chevron(languageName(languageChoice, language))
                }
                SettingsRow(tr("О программе"), Icons.Filled.Info, Brand.blue, { stack.add(Dest.About) }) {}
            }
        }
    }
}

@Composable
private fun SettingsRow(
    title: String,
    icon: ImageVector,
    iconTint: Color,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    // Without a callback, the row gets no clickable modifier at all.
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
 * The system choice shows its own label instead of the language it currently resolves to.
 */
fun languageName(choice: LanguageChoice, effective: AppLanguage): String =
    if (choice == LanguageChoice.SYSTEM) tr("Как в системе")
    else languageName(effective)

/** Each language is named in itself, untranslated. */
fun languageName(language: AppLanguage): String =
    if (language == AppLanguage.RU) "Русский" else "English"
