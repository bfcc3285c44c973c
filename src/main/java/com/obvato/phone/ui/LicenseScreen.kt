/*
 * Builds the license screen in Compose. LicenseScreen collects the model's report, message,
 * optional registration and sync status, keeps the screen's local flags and key-entry text in
 * remembered state, and hands all of it to LicenseListContent inside BrandScreen. addLicenseItems
 * turns the same values into list items in a fixed order, with each section gated on the report
 * and on which model flows exist. Two confirmation dialogs, opened by flags set elsewhere, run
 * sign-out through SignOutAction or license removal through the model. Small helpers open links in
 * a custom tab, format epoch seconds, draw a banner row and name license kinds.
 */
package com.obvato.phone.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseBanner
import com.obvato.phone.core.LicenseKind
import com.obvato.phone.core.LicenseReport
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.tr
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Any exception from building or launching the custom tab is swallowed, so a link that cannot be
 * opened simply does nothing.
 */
fun openUrl(context: Context, url: String) {
    runCatching { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }
}

/**
 * Takes seconds, not milliseconds: Date wants milliseconds, so 90 becomes 90000 before formatting,
 * with a long date and short time in the app's chosen locale rather than the system one.
 */
internal fun longDate(epochSec: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, L10n.locale)
        .format(Date(epochSec * 1000))

@Composable
fun LicenseScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    // Kept as State objects rather than unwrapped values, so the list code reads the current value
    // itself when it builds its items.
    val report = model.licenseReport.collectAsState()
    val notice = model.licenseMessage.collectAsState()
    // May be null. addLicenseItems then skips the account section even when the license is
    // enforced.
    val sync = model.licenseSync
    // Both flows are optional on the model. Without them, the account section is skipped and the
    // server check reads as never run.
    val registration = model.registration?.collectAsState()?.value
    val syncStatus = model.syncStatus?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Remembered flags survive recomposition but reset to their defaults when the screen leaves
    // composition.
    val expanded = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val signingIn = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    // The same MutableState is handed to the list, which sets it to open the dialog, and is read
    // here through the confirmSignOut delegate, so both sides share one flag.
    val signOutAsked = remember { mutableStateOf(false) }
    var confirmSignOut by signOutAsked
    val removeAsked = remember { mutableStateOf(false) }
    var confirmRemove by removeAsked
    val keyOpen = remember { mutableStateOf(false) }
    val keyText = remember { mutableStateOf("") }
    val keyError = remember { mutableStateOf<String?>(null) }

    // Back pops the last destination, so the stack must hold at least this screen's entry;
    // removeAt on an empty list throws.
    BrandScreen(tr("Лицензия"), onBack = { stack.removeAt(stack.lastIndex) }, headerLines = headerLines) {
        // A missing sync-status flow is shown as Idle. The builder returns a function that is
        // applied to BrandScreen's content scope.
        LicenseListContent(
            sync, expanded, model, scope, report, syncStatus ?: LicenseSyncStatus.Idle, checking, registration, context,
            signingIn, signingOut, signOutAsked, notice, keyOpen, keyText, keyError, removeAsked,
        ).invoke(this)
    }

    // The flag is cleared before the launch so the dialog closes at once; the sign-out runs in the
    // screen's coroutine scope and is cancelled if the screen leaves composition.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    scope.launch { SignOutAction(model, signingOut).perform() }
                }) { Text(tr("Выйти")) }
            },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text(tr("Отмена")) } },
            title = { Text(tr("Выйти из аккаунта?")) },
            text = {
                Text(tr("Сессия (JWT) сброшена, push-уведомления на этом устройстве отключены.") +
                    " " + tr("Лицензия с него уже удалена, поэтому удалить аккаунт можно из приложения."))
            },
        )
    }

    // Removal is a plain model call with no coroutine; the flag is cleared first so the dialog
    // closes in the same click.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; model.removeLicense() }) { Text(tr("Удалить лицензию")) } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(tr("Отмена")) } },
            title = { Text(tr("Удалить лицензию с этого устройства?")) },
            text = {
                Text(
                    tr("Связь с аккаунтом и его лицензия на устройстве будут удалены. При вводе правильной почты и пароля вы сразу получите новую лицензию или активный pending-запрос."),
                )
            },
        )
    }

}

/**
 * The screen's list: the license section, the account while the site is known, the message, then
 * the manual key and, while this device holds claims, the removal.
 */
internal fun addLicenseItems(
    sync: LicenseSync?,
    detailsOpen: MutableState<Boolean>,
    model: AppModel,
    scope: CoroutineScope,
    report: State<LicenseReport>,
    syncStatus: LicenseSyncStatus,
    checking: MutableState<Boolean>,
    registration: DeviceRegistration?,
    context: Context,
    signingIn: MutableState<Boolean>,
    signingOut: MutableState<Boolean>,
    confirmSignOut: MutableState<Boolean>,
    notice: State<Pair<String, Boolean>?>,
    keyOpen: MutableState<Boolean>,
    keyText: MutableState<String>,
    keyError: MutableState<String?>,
    confirmRemove: MutableState<Boolean>,
    list: LazyListScope,
) {
    // The license section is always the first item; the items below appear in the order they are
    // added.
    list.item { LicenseScreenSectionItem(detailsOpen, model, sync, scope, report, syncStatus, checking).apply { Content() } }
    // ── Signed in ──────────────────────────────────────────────
    if (report.value.enforced && sync != null && registration != null) {
        // Requires all three at once: an enforced license, a sync object and a registration value.
        // If any one is missing, the account section is left out.
        list.item { AccountSectionItem(registration, scope, model, context, sync, signingIn, signingOut, confirmSignOut).apply { Content() } }
    }
    // notice is a (text, isError) pair; hiding it clears it through the model.
    notice.value?.let { (text, isError) -> list.item { MessageSectionItem(text, isError, model).apply { Content() } } }
    // ── Manual key and license removal ─────────────────────────
    if (report.value.enforced) {
        list.item { ManualKeyItem(scope, model, keyOpen, keyText, keyError).Content() }
        // Removal is offered only while the report has claims, and it only opens the confirmation
        // dialog through the shared flag.
        if (report.value.claims != null) list.item { RemoveKeySection(confirmRemove).Content() }
    }
}

/**
 * Draws one banner as a full-width clickable row with a tone icon, the title and an optional
 * detail line.
 */
@Composable
fun LicenseBannerRow(banner: LicenseBanner, onClick: () -> Unit) {
    // The exhaustive when over the three tones means a new tone will not compile until it is given
    // an icon and tint.
    val (icon, tint) = when (banner.tone) {
        LicenseBanner.Tone.INFO -> Icons.Filled.Schedule to Brand.blue
        LicenseBanner.Tone.WARNING -> Icons.Filled.Warning to Brand.warning
        LicenseBanner.Tone.BLOCKED -> Icons.Filled.Lock to Brand.error
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(banner.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A blocked license is fixed by signing in, so that hint replaces the banner's own detail.
            val detail = if (banner.tone == LicenseBanner.Tone.BLOCKED)
                tr("Откройте «Лицензия» и войдите в аккаунт: лицензия придёт на телефон сама.")
            else banner.detail
            // A null detail shows no second line; for BLOCKED the replacement hint always gives
            // one.
            detail?.let { Text(it, color = brandColors.secondaryText, fontSize = 13.sp) }
        }
    }
}

/**
 * The Russian phrase picked for the kind is the lookup key for tr, which returns the text in the
 * current language.
 */
internal fun kindTitle(kind: LicenseKind): String = tr(when (kind) {
    LicenseKind.TRIAL -> "пробный период"
    LicenseKind.SUBSCRIPTION -> "годовая подписка"
    LicenseKind.PERPETUAL -> "бессрочная лицензия"
    LicenseKind.OWNER -> "ключ владельца"
})
