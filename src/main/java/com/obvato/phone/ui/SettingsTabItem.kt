/*
 * Builds one settings card inside a lazy list: four rows with a title passed through tr, an icon,
 * a tint and a trailing widget, separated by dividers. Labels and the switch read the passed State
 * objects, so changes to those states redraw them. Clicks either call the model or append a
 * destination to stack, and the last row shows the installed version name.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.obvato.phone.AppModel
import com.obvato.phone.LanguageChoice
import com.obvato.phone.core.AppLanguage
import com.obvato.phone.core.tr

/** Settings section: header animation toggle, language, diagnostics and about rows. */
@Composable
fun LazyItemScope.SettingsTabItem(
    model: AppModel,
    lines: State<Boolean>,
    stack: SnapshotStateList<Dest>,
    choice: State<LanguageChoice>,
    language: State<AppLanguage>,
    context: Context,
) {
    Section {
        // The row click flips the value read from lines, while the Switch below writes the value
        // it is given, so both routes end in the same model.setHeaderLines.
        SettingsRow(
            tr("\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f \u0448\u0430\u043f\u043a\u0438"),
            Icons.Filled.Waves,
            Color(0xFF14B8A6),
            { model.setHeaderLines(!lines.value) },
        ) {
            // The switch shows whatever lines holds, so it moves only when that State changes.
            Switch(
                checked = lines.value,
                onCheckedChange = { model.setHeaderLines(it) },
            )
        }

        // Dividers sit only between rows, so there are three for four rows and none after the
        // last.
        RowDivider()

        // Appending Dest.Language to the snapshot list notifies whatever reads stack.
        SettingsRow(
            tr("\u042f\u0437\u044b\u043a"),
            Icons.Filled.Language,
            Color(0xFFA855F7),
            { stack.add(Dest.Language) },
        ) {
            // Both the chosen option and the resolved language are passed, and Kotlin's uppercase
            // ignores the device locale.
            Text(
                text = languageName(choice.value, language.value).uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        RowDivider()

        SettingsRow(
            tr("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430"),
            Icons.Filled.MonitorHeart,
            Color(0xFFEC4899),
            { stack.add(Dest.Diagnostics) },
        ) {
            // A null description marks the chevron as decorative for accessibility services.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        RowDivider()

        // Unlike the other three rows, this one passes null instead of a click action.
        SettingsRow(
            tr("\u041e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438"),
            Icons.Filled.Info,
            Color(0xFF8E8E93),
            null,
        ) {
            // Flags 0 requests no extra package details, and orEmpty shows blank text when
            // versionName is null.
            Text(
                text = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
