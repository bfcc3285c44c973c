/*
 * Renders one lazy-list section of the catalog sets in the direct settings, with one toggle row
 * per set that calls model.setCatalogSet. A set's edit action appends an entries destination to
 * the navigation stack. Ids that are still enabled but absent from direct.catalog follow as
 * warning rows. A Failed status puts its message in the footer and tints the section with the
 * brand error colour. When catalogSync is present, the last row is a spinner while Checking or a
 * refresh action otherwise.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obvato.phone.AppModel
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.DirectSettings
import com.obvato.phone.core.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Curated sets pulled from the catalog site for the model's region. The user picks which sets
 *  go direct; enabled sets the site no longer lists are shown as missing. */
@Composable
fun LazyItemScope.DirectListItem(
    direct: DirectSettings,
    status: DirectSetCatalogStatus,
    model: AppModel,
    scope: CoroutineScope,
    stack: MutableList<Dest>
) {
    val sets = direct.catalog?.sets ?: emptyList()
    val knownIds = sets.map { it.id }.toSet()
    // Missing ids keep their order from enabledCatalogSets; for example, enabled [a, b, c] with
    // catalog sets [a, c] gives [b].
    val missingIds = direct.enabledCatalogSets.filter { it !in knownIds }
    // A Failed status message takes precedence, and every other status shows the region note.
    val footer = (status as? DirectSetCatalogStatus.Failed)?.message
        ?: tr("Страна: %s. Наборы обновляются сами раз в сутки; кнопка «Обновить сейчас» проверяет сайт сразу.", regionTitle(model.catalogRegion()))
    Section(
        header = tr("Наборы с сайта"),
        footer = footer,
        color = (status as? DirectSetCatalogStatus.Failed)?.let { _ -> Brand.error }
    ) {
        // The placeholder appears only when there is neither a listed nor a missing set. Its text
        // distinguishes a null catalogSync from an empty catalog.
        if (sets.isEmpty() && missingIds.isEmpty()) {
            NoteText(
                if (model.catalogSync == null) tr("Сайт недоступен в этой сборке.")
                else tr("Для вашего региона наборов пока нет.")
            )
            RowDivider()
        }
        sets.forEach { set ->
            val networkCount = set.entries.count { it.isNetwork }
            // Every entry that is not a network counts as a domain, so 5 entries with 2 networks
            // give the counts 2 and 3.
            val counts = tr("Сетей: %s, доменов: %s", networkCount, set.entries.size - networkCount)
            val subtitle = set.summary()
                .let { if (it.isEmpty()) counts else "$it\n$counts" }
            SetRow(
                icon = Icons.Filled.Verified,
                iconTint = Brand.blue,
                title = set.title(),
                subtitle = subtitle,
                enabled = set.id in direct.enabledCatalogSets,
                onToggle = { model.setCatalogSet(set.id, it) },
                onEdit = { stack += Dest.DirectEntries(EntriesSource.Catalog(set.id)) }
            )
            RowDivider()
        }
        // These rows are always shown as enabled because they come from enabledCatalogSets. onEdit
        // is null because there is no catalog data to edit.
        missingIds.forEach { id ->
            SetRow(
                icon = Icons.Filled.Warning,
                iconTint = Color.Gray,
                title = id,
                subtitle = tr("Снят с сайта: не действует, пока сайт его не вернёт"),
                enabled = true,
                onToggle = { model.setCatalogSet(id, it) },
                onEdit = null
            )
            RowDivider()
        }
        // The refresh controls are hidden in the same case that shows the unavailable-site note.
        if (model.catalogSync != null) {
            if (status is DirectSetCatalogStatus.Checking) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .width(20.dp),
                        strokeWidth = 2.dp
                    )
                    Text(tr("Проверка…"), color = brandColors.secondaryText)
                }
            } else {
                ActionRow(
                    label = tr("Обновить сейчас"),
                    icon = Icons.Filled.Refresh,
                    onClick = { scope.launch { RefreshCatalogAction(model)() } }
                )
            }
        }
    }
}
