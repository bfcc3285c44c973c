/*
 * Two screens, one for choosing the app language and one for diagnostics, each opened by pushing a
 * Dest onto a shared back stack. Each screen collects StateFlows from AppModel with
 * collectAsState, so it recomposes whenever the model emits a new value. The language screen sends
 * taps to model.selectLanguage and draws a check mark from the languageChoice flow it reads. The
 * diagnostics screen shows the tunnel state, the log lines and the configuration.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.AppModel
import com.obvato.phone.LanguageChoice
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.tr
import com.obvato.phone.tunnel.TunnelPhase

@Composable
fun LanguageScreen(model: AppModel, stack: MutableList<Dest>) {
    val lines by model.headerLines.collectAsState()
    val choice by model.languageChoice.collectAsState()
    BrandScreen(
        title = tr("Язык"), headerLines = lines,
        onBack = { stack.removeAt(stack.lastIndex) },
    ) {
        item { Section(footer = tr("Язык меняется сразу. «Как в системе» следует языку, выбранному в настройках Android.")) {
            // An option is marked only when the collected choice equals its value, so the check
            // mark moves once languageChoice emits the value that selectLanguage set.
            LanguageOption(tr("Как в системе"), choice == LanguageChoice.SYSTEM) { model.selectLanguage(LanguageChoice.SYSTEM) }
            RowDivider()
            // The RU and EN labels come from languageName, while the system option uses a
            // translated phrase.
            LanguageOption(languageName(AppLanguage.RU), choice == LanguageChoice.RU) { model.selectLanguage(LanguageChoice.RU) }
            RowDivider()
            LanguageOption(languageName(AppLanguage.EN), choice == LanguageChoice.EN) { model.selectLanguage(LanguageChoice.EN) }
        } }
    }
}

@Composable
private fun LanguageOption(name: String, selected: Boolean, onTap: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 lets the name take all free width, which pushes the check icon to the row's
        // right edge.
        Text(name, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = Brand.blue)
    }
}

@Composable
fun DiagnosticsScreen(model: AppModel, stack: MutableList<Dest>) {
    val lines by model.headerLines.collectAsState()
    val state by model.tunnelState.collectAsState()
    val log by model.tunnel.logLines.collectAsState()
    val config by model.configuration.collectAsState()
    val context = LocalContext.current
    BrandScreen(
        title = tr("Диагностика"), headerLines = lines,
        onBack = { stack.removeAt(stack.lastIndex) },
    ) {
        // When the tunnel is off, only the phase row appears and the counters are hidden.
        if (state.phase == TunnelPhase.OFF) item { Section(header = tr("Туннель")) {
            ValueRow(tr("Фаза"), TunnelPhase.OFF.name.lowercase())
        } } else item { Section(header = tr("Туннель")) {
            ValueRow(tr("Фаза"), state.phase.name.lowercase())
            RowDivider()
            ValueRow(tr("Маскировка"), if (state.masked) tr("да") else tr("нет"))
            // The divider is emitted inside let, so neither it nor the handshake row appears when
            // lastHandshakeMs is null.
            state.lastHandshakeMs?.let { RowDivider(); ValueRow(tr("Рукопожатие"), relativeTime(it)) }
            RowDivider()
            ValueRow(tr("Принято"), byteCount(state.rxBytes))
            RowDivider()
            ValueRow(tr("Отправлено"), byteCount(state.txBytes))
            // Relay counters appear only while the state carries a relay.
            state.relay?.let { relay ->
                RowDivider()
                ValueRow(tr("Мост"), tr("ушло %d, вернулось %d", relay.sentPackets, relay.receivedPackets))
                RowDivider()
                ValueRow(tr("Смен порта"), relay.rebinds.toString())
                RowDivider()
                ValueRow(tr("Ошибок отправки"), relay.sendErrors.toString())
            }
        } }
        item { Section(header = tr("Журнал")) {
            // Lines are joined with newlines, so an empty log copies an empty string.
            ActionRow(tr("Скопировать журнал"), icon = Icons.Filled.ContentCopy) { copyToClipboard(context, log.joinToString("\n")) }
            for (line in log) Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 3.dp))
        } }
        item { Section(header = tr("Приложение")) {
            ValueRow(tr("Версия"), versionText(context))
            RowDivider()
            // Shows how many exits the current configuration lists.
            ValueRow(tr("Выходов"), config.exits.size.toString())
        } }
    }
}
