/*
 * Draws the license part of a settings screen into the caller's Column from a LicenseReport state,
 * as a status header, a license kind row and a set of details that can be expanded. The class owns
 * no state. detailsOpen and checking are MutableState objects passed in by the caller, and report
 * is read again on each recomposition. The server check rows appear only when a LicenseSync is
 * supplied. Their "check now" action launches LicenseScreenCheckLicense in the given scope and
 * passes it the model and the shared checking flag.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.AppModel
import com.obvato.phone.core.L10n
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
 * syncStatus is a plain value rather than State, so the status row only changes when the caller
 * builds a new instance with a fresh status; toggling detailsOpen here also changes it for anyone
 * else holding the same MutableState.
 */
internal class LicenseSectionContent(
    private val model: AppModel,
    private val sync: LicenseSync?,
    private val scope: CoroutineScope,
    private val report: State<LicenseReport>,
    private val detailsOpen: MutableState<Boolean>,
    private val syncStatus: LicenseSyncStatus,
    private val checking: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // An unenforced report shows only this note and returns early, so no status, details or
        // sync controls are drawn at all.
        if (!report.value.enforced) {
            NoteText(tr("Эта сборка лицензию не проверяет."))
            return
        }
        // The single flag picks the icon, its tint and the title together, so the three can't
        // disagree.
        val allow = report.value.allowsTunnels

        // Главная строка: галочка/замок + состояние простым языком.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (allow) Icons.Filled.Verified else Icons.Filled.Lock,
                contentDescription = null,
                tint = if (allow) Brand.connected else Brand.error
            )
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    if (allow) tr("Лицензия активна") else tr("Лицензия не активна"),
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
                // The second line shows the report state's own summary text.
                Text(report.value.state.summary, color = brandColors.secondaryText, fontSize = 13.sp)
            }
        }

        // Вид лицензии и раскрывающиеся по нажатию детали.
        report.value.claims?.let {
            // The kind row is drawn only when the report carries claims; without claims the
            // section goes from the header straight to the details toggle.
            RowDivider()
            ValueRow(tr("Вид"), kindTitle(it.type))
        }
        RowDivider()
        // The whole row is clickable and flips detailsOpen; because that state is read below,
        // recomposition shows or hides the detail rows.
        Row(
            Modifier.fillMaxWidth().clickable { detailsOpen.value = !detailsOpen.value }.padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (detailsOpen.value) tr("Скрыть подробности") else tr("Подробнее"),
                modifier = Modifier.weight(1f), color = Brand.blue
            )
            Icon(
                if (detailsOpen.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = Brand.blue
            )
        }
        if (detailsOpen.value) {
            report.value.claims?.let { claims ->
                // Дату показываем для пробной и оплаченной лицензии;
                // у вечной её не показываем.
                val until = claims.until.takeIf { claims.type != LicenseKind.PERPETUAL }
                // takeIf returns null for PERPETUAL, so no date row appears there; TRIAL gets the
                // trial label and any other kind with a date gets the paid label.
                if (until != null) {
                    RowDivider()
                    ValueRow(
                        if (claims.type == LicenseKind.TRIAL) tr("Пробный период до") else tr("Оплачено до"),
                        longDate(until)
                    )
                }
                claims.major?.let {
                    RowDivider()
                    // The template interpolates only it and keeps ".x" literally, so major 3 is
                    // shown as "3.x".
                    ValueRow(tr("Версия"), "$it.x")
                }
                claims.exp?.let {
                    RowDivider()
                    // The exp date, when present, uses the same long date format as the paid or
                    // trial date.
                    ValueRow(tr("Без проверки до"), longDate(it))
                }
                RowDivider()
                ValueRow(tr("Номер лицензии"), claims.lid)
            }
            RowDivider()
            // At most the first 16 characters are shown, and "…" is always appended, even to
            // shorter ids; a null hardwareId shows the fallback text instead.
            ValueRow(
                tr("Этот телефон"),
                model.license.hardwareId?.take(16)?.plus("…") ?: tr("не удалось прочитать")
            )
            // Проверка на сервере: статус последней сверки и ручной запуск.
            if (sync != null) {
                RowDivider()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(tr("Проверка на сервере"), Modifier.weight(1f))
                    // Binding s lets the branches smart-cast to read at and message; at is
                    // multiplied by 1000 as seconds, so at = 1_700 becomes Date(1_700_000) and is
                    // printed as a short time in L10n.locale. Any status not matched falls to the
                    // "not checked yet" text.
                    when (val s = syncStatus) {
                        is LicenseSyncStatus.Checking -> CircularProgressIndicator(
                            Modifier.size(18.dp), strokeWidth = 2.dp
                        )
                        is LicenseSyncStatus.Ok -> Text(
                            DateFormat.getTimeInstance(DateFormat.SHORT, L10n.locale)
                                .format(Date(s.at * 1000)),
                            color = brandColors.secondaryText
                        )
                        is LicenseSyncStatus.Failed -> Text(
                            s.message, color = Brand.error, fontSize = 13.sp, maxLines = 3
                        )
                        else -> Text(
                            tr("ещё не проверялось"), color = brandColors.secondaryText
                        )
                    }
                }
                RowDivider()
                // The button is disabled while checking.value is true, so this row can't launch a
                // second check while one is flagged as running.
                ActionRow(
                    label = tr("Проверить сейчас"),
                    icon = Icons.Filled.Refresh,
                    enabled = !checking.value,
                    onClick = {
                        scope.launch {
                            // Each tap builds a new LicenseScreenCheckLicense and passes it the
                            // same checking state that gates the button above.
                            LicenseScreenCheckLicense(model, checking).run()
                        }
                    }
                )
            }
        }
    }
}
