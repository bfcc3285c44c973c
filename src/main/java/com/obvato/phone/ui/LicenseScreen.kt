package com.obvato.phone.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import com.obvato.phone.core.L10n
import com.obvato.phone.core.LicenseBanner
import com.obvato.phone.core.LicenseKind
import com.obvato.phone.core.LicenseSyncStatus
import com.obvato.phone.core.tr
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

fun openUrl(context: Context, url: String) {
    // Any failure to open the link, such as no app able to handle a custom tab, is swallowed so a
    // tap never crashes the screen. The user gets no feedback.
    runCatching { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }
}

/**
 * Claims and registration times are epoch seconds, and Date wants milliseconds. For example, 90
 * becomes 90_000. The output is a long date plus a short time in the app's L10n locale, not the
 * system locale.
 */
private fun longDate(epochSec: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, L10n.locale)
        .format(Date(epochSec * 1000))

@Composable
fun LicenseScreen(model: AppModel, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val report by model.licenseReport.collectAsState()
    val notice by model.licenseMessage.collectAsState()
    val sync = model.licenseSync
    // Both flows are optional on the model. Without them, registration details are skipped and the
    // sync row shows "—".
    val registration = model.registration?.collectAsState()?.value
    val sync2 = model.syncStatus?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var busy by remember { mutableStateOf(false) }
    var redeeming by remember { mutableStateOf(false) }
    var redeemText by remember { mutableStateOf("") }
    var redeemError by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var signingOut by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Back pops the top destination. removeAt throws on an empty list, so the stack must still
    // hold this screen.
    BrandScreen(tr("Лицензия"), onBack = { stack.removeAt(stack.lastIndex) }, headerLines = headerLines) {
        // ── Banner, sync status and license on this device ─────────
        item {
            report.banner?.let { banner -> LicenseBannerRow(banner, onClick = { }) }

            if (sync != null) {
                InfoRow(
                    tr("Синхронизация"),
                    sync2?.let {
                        // Order decides the label. A running check wins, then a transient network
                        // failure, then any server message. That message overrides the ACTIVATED
                        // and REJECTED labels. The attempt count shows only when none of these
                        // apply.
                        when {
                            it.status == LicenseSyncStatus.CHECKING -> tr("проверка…")
                            it.transientFailure -> tr("нет связи с сервером")
                            !it.message.isNullOrEmpty() -> it.message
                            it.status == LicenseSyncStatus.ACTIVATED -> tr("лицензия получена")
                            it.status == LicenseSyncStatus.REJECTED -> tr("доступ закрыт")
                            it.attempt > 0 -> tr("ожидает подтверждения\nпопыток: ${it.attempt}")
                            else -> "—"
                        }
                    } ?: "—",
                )
            }

            if (report.enforced) {
                SettingsGroup(tr("Лицензия на этом устройстве")) {
                    InfoRow(tr("Тип"), kindTitle(report.kind))
                    if (report.kind == LicenseKind.TRIAL) {
                        InfoRow(tr("Период"), tr("${report.trialDaysLeft} дней"))
                    }
                    // A null expiresAt means the license has no end date.
                    report.expiresAt?.let { InfoRow(tr("Действует до"), longDate(it)) }
                        ?: InfoRow(tr("Действует до"), tr("бессрочно"))
                    AccentRow(
                        tr("Обновить лицензию"), Icons.Filled.Autorenew,
                        trailing = { Icon(Icons.Filled.ChevronRight, null, tint = Brand.blue, modifier = Modifier.size(18.dp)) },
                        busy = busy,
                        showDivider = false,
                        onClick = {
                            scope.launch {
                                // The row stays busy until refreshLicense returns.
                                busy = true
                                model.refreshLicense()
                                busy = false
                            }
                        },
                    )
                }

                // ── technical details ──────────────────────────────
                report.claims?.let { c ->
                    AccentRow(
                        tr("Технические данные"), Icons.Filled.Info,
                        trailing = { Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Brand.blue) },
                        onClick = { expanded = !expanded },
                    )
                    // The license id is printed in base 16, so 255 shows as "ff". The three
                    // timestamps go through longDate as seconds.
                    if (expanded) {
                        SelectionContainer {
                            Text(
                                "uuid: ${c.uuid}\nlicense_id: ${c.lid.toString(16)}\nflags: ${c.flags}\n" +
                                    "issued_at: ${longDate(c.iat)}\nexpires_at: ${longDate(c.exp)}\nlast_seen: ${longDate(c.ls)}",
                                fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(14.dp),
                            )
                        }
                    }
                }
            }
        }

        // ── Signed in ──────────────────────────────────────────────
        if (report.enforced && sync != null) {
            item {
                SettingsGroup(tr("Аккаунт")) {
                    registration?.let { r ->
                        InfoRow(tr("Устройство"), r.deviceName)
                        InfoRow(tr("ID устройства"), shortId(r.deviceId))
                        // Only the first character is upper-cased, so "active" becomes "Active".
                        InfoRow(tr("Статус"), r.status.replaceFirstChar { it.uppercase() })
                        InfoRow(tr("В аккаунте с"), longDate(r.registeredAt))
                    }
                    AccentRow(
                        tr("Проверить сейчас"),
                        Icons.Filled.Autorenew,
                        trailing = { Icon(Icons.Filled.ChevronRight, null, tint = Brand.blue, modifier = Modifier.size(18.dp)) },
                        busy = checking,
                        onClick = {
                            scope.launch {
                                // checking is cleared only after checkAccessNow returns.
                                checking = true
                                sync.checkAccessNow(context)
                                checking = false
                            }
                        },
                    )
                    // Switching accounts signs out immediately, without the confirmation that
                    // "Выйти" asks for. Both rows share signingOut, so both show busy together.
                    AccentRow(
                        tr("Войти в другой аккаунт"), Icons.Filled.SwapHoriz,
                        trailing = { if (signingOut) LoadingIndicator(20.dp, Arrangement.End) else Unit },
                        busy = signingOut,
                        onClick = { scope.launch { signingOut = true; model.signOut(); signingOut = false } },
                    )
                    // The tap only opens the confirmation dialog. The actual sign-out runs from
                    // the dialog below.
                    DestructiveRow(tr("Выйти"), Icons.AutoMirrored.Filled.Logout, busy = signingOut,
                        showDivider = false, onClick = { confirmSignOut = true })
                }
            }
            // notice is a (text, isError) pair. Tapping it clears it through the model. It is
            // shown only in the signed-in section.
            notice?.let { (text, isError) ->
                item {
                    Text(
                        text,
                        color = if (isError) Brand.error else Brand.blue, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clickable { model.clearLicenseMessage() }.padding(vertical = 8.dp),
                    )
                }
            }
        }

        // ── Redeem code and license removal ────────────────────────
        if (report.enforced) {
            item {
                SettingsGroup("Redeem-код") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = redeemText,
                            onValueChange = { redeemText = it; redeemError = null },
                            placeholder = { Text("PS-XXXX-XXXX-XXXX-XXXX") },
                            singleLine = true,
                            isError = redeemError != null,
                            modifier = Modifier.weight(1f),
                            trailingIcon = {
                                val clip = LocalContext.current.getSystemService(ClipboardManager::class.java)
                                Icon(Icons.Filled.ContentPaste, null, Modifier.size(20.dp).clickable {
                                    // Only the first clip item's text is used. An empty clipboard
                                    // or a clip without text leaves the field untouched.
                                    clip.primaryClip?.getItemAt(0)?.text?.let { redeemText = it.toString() }
                                })
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier.size(44.dp).clip(CircleShape).background(Brand.blue).clickable(redeemText.isNotBlank() && !redeeming) {
                                // redeem returns an error text, or null on success. Storing the
                                // result also clears an earlier error.
                                scope.launch { redeeming = true; redeemError = model.redeem(redeemText); redeeming = false }
                            },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.White) }
                    }
                    redeemError?.let { Text(it, color = Brand.error, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                    Text(
                        tr("Сначала откройте «Лицензия», войдите в аккаунт — активировать redeem-код можно только с аккаунтом. Для постоянного использования удержите его 12 месяцев: после этого лицензия не истекает."),
                        color = Brand.blue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
                    )
                    // supportMailto can return null. The link then falls back to the support web
                    // page.
                    Link(tr("Cryptomus оплатил, а код не пришёл — написать нам"), url = supportMailto(device = tr("Синхронизация")) ?: "https://support.example")
                }
            }
            // Removal is offered only when this device holds license claims.
            if (report.claims != null) {
                item {
                    DestructiveRow(tr("Удалить лицензию"), Icons.Filled.Delete, busy = false,
                        showDivider = false, onClick = { confirmRemove = true })
                }
            }
        }
    }

    // The dialogs sit outside the screen's list, so they overlay it rather than scroll with it.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    scope.launch { signingOut = true; model.signOut(); signingOut = false }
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

@Composable
fun LicenseBannerRow(banner: LicenseBanner, onClick: () -> Unit) {
    // The when has no else branch, so a new Tone fails to compile until it gets an icon and
    // colour.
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
            detail?.let { Text(it, color = brandColors.secondaryText, fontSize = 13.sp) }
        }
    }
}

/**
 * Each Russian phrase is passed to tr, which localizes it. As with tones, a new LicenseKind forces
 * a title here.
 */
private fun kindTitle(kind: LicenseKind): String = tr(when (kind) {
    LicenseKind.TRIAL -> "пробный период"
    LicenseKind.SUBSCRIPTION -> "годовая подписка"
    LicenseKind.PERPETUAL -> "бессрочная лицензия"
    LicenseKind.OWNER -> "ключ владельца"
})
