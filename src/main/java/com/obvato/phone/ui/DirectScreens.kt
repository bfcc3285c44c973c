/*
 * Compose screens for direct internet sets: a list screen with the site catalog and the user's own
 * sets, and a screen for one set's entries with add, edit and delete dialogs. Navigation goes
 * through a shared MutableList<Dest> used as a stack: rows push Dest.DirectEntries and back
 * buttons pop the last element. Every change to an own set goes through model.saveOwnSet, which
 * returns null on success or a message. That message stays in the open dialog, or, once the dialog
 * has closed, goes into the problem state and is shown as an error item. The entries screen
 * creates the problem, selected and confirmDelete states and passes them to the list builders,
 * which read and reset them.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvato.phone.AppModel
import com.obvato.phone.core.CatalogSet
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.DirectEntryCheck
import com.obvato.phone.core.DirectSetCatalogStatus
import com.obvato.phone.core.DirectSettings
import com.obvato.phone.core.L10n
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.core.Validator
import com.obvato.phone.core.tr

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/** Прямой интернет: свои наборы и каталог. */

/** Название страны по коду региона; пустой код — «не определена». */
internal fun regionTitle(code: String): String {
    // An empty code never reaches Locale; it gets the translated "not determined" text instead.
    if (code.isEmpty()) return tr("не определена")
    // The name is localised with L10n.locale. If Locale returns an empty name, the raw code is
    // shown instead.
    return Locale("", code).getDisplayCountry(L10n.locale).ifEmpty { code }
}

/**
 * «Прямо в интернет»: свои наборы и каталог.
 */
@Composable
fun DirectListScreen(model: AppModel, stack: MutableList<Dest>) {
    // Both flows are collected as state, so a new configuration or header recomposes the whole
    // screen.
    val headerLines by model.headerLines.collectAsState()
    val configuration by model.configuration.collectAsState()
    // Without catalogSync the status stays Idle: no message is shown and no refresh is offered.
    val status = model.catalogSync?.status?.collectAsState()?.value ?: DirectSetCatalogStatus.Idle
    val scope = rememberCoroutineScope()
    // State for the "new set" dialog: whether it is open, the typed name, and the last save error.
    var newOwnSet by remember { mutableStateOf(false) }
    var newSetName by remember { mutableStateOf("") }
    var createError by remember { mutableStateOf<String?>(null) }
    val direct = configuration.direct

    // Back pops the top of the stack and assumes this screen's Dest is there. The Add action
    // clears the name and the error before it opens the dialog, so text from an earlier attempt is
    // not carried over.
    BrandScreen(
        title = tr("Прямо в интернет"),
        headerLines = headerLines,
        onBack = { stack.removeAt(stack.lastIndex) },
        actions = {
            IconButton(onClick = {
                newSetName = ""; createError = null; newOwnSet = true
            }) {
                Icon(Icons.Filled.Add, contentDescription = tr("Добавить набор"))
            }
        },
        content = DirectSettingsListContent(direct, status, model, scope, stack),
    )

    // Confirm saves a new OwnDirectSet built only from the name. A non-null result is kept as
    // createError under the field and the dialog stays open. Typing clears that error.
    if (newOwnSet) {
        AlertDialog(
            onDismissRequest = { newOwnSet = false },
            confirmButton = {
                TextButton(onClick = {
                    createError = model.saveOwnSet(OwnDirectSet(name = newSetName))
                    if (createError == null) newOwnSet = false
                }) { Text(tr("Создать")) }
            },
            dismissButton = { TextButton(onClick = { newOwnSet = false }) { Text(tr("Отмена")) } },
            title = { Text(tr("Новый набор")) },
            text = {
                BrandTextField(tr("Название"), newSetName, { newSetName = it; createError = null },
                    listOfNotNull(createError))
            },
        )
    }
}

/** The site's sets, then the user's own sets; every set opens its entries. */
internal fun addDirectSettings(
    settings: DirectSettings,
    status: DirectSetCatalogStatus,
    model: AppModel,
    scope: CoroutineScope,
    stack: MutableList<Dest>,
    listScope: LazyListScope,
) = with(listScope) {
    // The catalog item comes first, then a section that lists the own sets in stored order.
    item { DirectListItem(settings, status, model, scope, stack) }
    item {
        Section(tr("Свои наборы")) {
            // The switch saves a copy with only enabled changed. Tapping pushes the set's entries
            // with a null group, so that screen opens at its top level.
            settings.ownSets.forEach { set ->
                SetRow(
                    Icons.Filled.Edit,
                    MaterialTheme.colorScheme.primary,
                    set.name,
                    tr("Записей: %s", set.entries.size.toString()),
                    set.enabled,
                    { on -> model.saveOwnSet(set.copy(enabled = on)) },
                    { stack.add(Dest.DirectEntries(EntriesSource.Own(set.id), null)) },
                )
            }
        }
    }
}

/**
 * Строка набора: иконка, название, подпись и переключатель. Нажатие на левую часть
 * открывает набор, если передан onEdit.
 */
@Composable
internal fun SetRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onEdit: (() -> Unit)?,
) {
    // The outer row holds the clickable area and the switch. Each reacts to its own input only.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text area fill the remaining width and keeps the switch at the end.
        // clickable is added only when onEdit is non-null, so such rows respond only through the
        // switch.
        Row(
            Modifier.weight(1f).then(if (onEdit != null) Modifier.clickable(onClick = onEdit) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(icon, iconTint)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle is capped at three lines so long text cannot stretch the row.
                Text(subtitle, color = brandColors.secondaryText, fontSize = 13.sp, maxLines = 3)
            }
        }
        Switch(checked = enabled, onCheckedChange = onToggle)
    }
}

/**
 * Список записей набора + добавление/правка/удаление. Свои записи
 * правятся — каталог только для чтения.
 */
@Composable
fun DirectEntriesScreen(model: AppModel, source: EntriesSource, group: EntryGroup?, stack: MutableList<Dest>) {
    val headerLines by model.headerLines.collectAsState()
    val configuration by model.configuration.collectAsState()
    // Catalog sets are read-only. For them the Add action is hidden and editing is passed as
    // false.
    val readOnly = source is EntriesSource.Catalog

    // Both sets are looked up by id in the current configuration on every recomposition, so saved
    // edits appear at once. If the id no longer exists, the lookup yields null and the entry list
    // falls back to empty.
    val ownContent: OwnDirectSet? = (source as? EntriesSource.Own)?.let { own ->
        configuration.direct.ownSets.find { it.id == own.id }
    }
    val catalogContent: CatalogSet? = (source as? EntriesSource.Catalog)?.let { cat ->
        configuration.direct.catalog?.sets?.find { it.id == cat.id }
    }
    val entries: List<DirectEntry> = ownContent?.entries ?: catalogContent?.entries ?: emptyList()
    // Inside a group only the entries that the group contains are shown. The add and edit logic
    // still works on the full entries list.
    val visible = group?.let { g -> entries.filter { g.contains(it) } } ?: entries
    // The title is chosen in this order: group title, own set name, catalog title, then a generic
    // fallback.
    val screenTitle = group?.title
        ?: ownContent?.name
        ?: catalogContent?.title()
        ?: tr("Набор")

    // problem holds a save error shown on the page. selected is the entry open in the edit dialog.
    val problem = remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<DirectEntry?>(null) }
    // Keyed on the own set id, so the editable name resets when a different set is shown.
    val nameText = remember(ownContent?.id) { mutableStateOf(ownContent?.name ?: "") }
    val confirmDelete = remember { mutableStateOf(false) }

    BrandScreen(
        title = screenTitle,
        headerLines = headerLines,
        onBack = { stack.removeAt(stack.lastIndex) },
        actions = { if (!readOnly) IconButton(onClick = { adding = true }) {
            Icon(Icons.Filled.Add, contentDescription = tr("Добавить запись"))
        } },
        content = DirectEntriesListContent(
            group, ownContent, catalogContent, nameText, model, problem, !readOnly, visible, source,
            selected, confirmDelete, stack,
        ),
    )

    // Можно добавить сразу несколько записей; уже имеющиеся пропускаются.
    if (adding) EntryDialog(tr("Новая запись"), "", "", true, tr("Добавить"), { adding = false }, null) { text, _ ->
        var list = entries
        // Each piece of the pasted text is checked in turn. The first Problem returns its message
        // to the dialog, and nothing is saved. Values that are Ok but already in the set, or
        // earlier in the same paste, are skipped by comparing the checked value. For example,
        // pasting three pieces where one already exists and the other two are equal adds exactly
        // one entry.
        for (piece in Validator.splitEntries(text)) {
            when (val result = DirectEntryCheck.check(piece)) {
                is DirectEntryCheck.Result.Problem -> return@EntryDialog result.message
                is DirectEntryCheck.Result.Ok ->
                    if (list.none { it.value == result.value }) list = list + DirectEntry(result.value)
            }
        }
        // On success the page-level error is cleared. The result is returned so the dialog closes
        // only when it is null.
        val message = save(ownContent, model, list)
        if (message == null) problem.value = null
        message
    }

    val entry = selected.value
    // The edit dialog is shown only for an own set, and its delete action is passed in as well.
    if (entry != null && ownContent != null) {
        EntryDialog(
            tr("Запись"), entry.value, entry.comment, false, tr("Сохранить"),
            { selected.value = null },
            DeleteDirectEntryAction(entries, entry, ownContent, model, problem, selected),
        ) { text, comment ->
            when (val result = DirectEntryCheck.check(text)) {
                is DirectEntryCheck.Result.Problem -> result.message
                is DirectEntryCheck.Result.Ok -> {
                    // The duplicate test is skipped when the value is unchanged, so saving only a
                    // new comment is allowed.
                    if (result.value != entry.value && entries.any { it.value == result.value }) {
                        return@EntryDialog tr("Такая запись уже есть")
                    }
                    // The edited entry is replaced in place, matched by its old value, with the
                    // checked value and a trimmed comment. The order of entries is kept.
                    val message = save(ownContent, model, entries.map {
                        if (it.value == entry.value) DirectEntry(result.value, comment.trim()) else it
                    })
                    if (message == null) problem.value = null
                    message
                }
            }
        }
    }

    // After deleting the set, the screen also pops itself off the stack.
    if (confirmDelete.value && ownContent != null) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete.value = false; model.deleteOwnSet(ownContent.id)
                stack.removeAt(stack.lastIndex)
            }) { Text(tr("Удалить")) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text(tr("Отмена")) } },
        title = { Text(tr("Удалить набор «%s»?", ownContent.name)) },
    )
}

/**
 * A set's page: at the top its name (own) or details (catalog), its groups and the delete row;
 * inside a group, the group's entries.
 */
internal fun addDirectEntries(
    group: EntryGroup?,
    own: OwnDirectSet?,
    catalog: CatalogSet?,
    nameText: MutableState<String>,
    model: AppModel,
    problem: MutableState<String?>,
    editable: Boolean,
    entries: List<DirectEntry>,
    source: EntriesSource,
    selected: MutableState<DirectEntry?>,
    confirmDelete: MutableState<Boolean>,
    stack: MutableList<Dest>,
    listScope: LazyListScope,
) = with(listScope) {
    // Without a group the page shows the set's details, sections and delete row. With a group it
    // shows only the filtered entries.
    if (group == null) {
        if (own != null) item { DirectEntriesNameItem(nameText, model, own, problem) }
        if (catalog != null) item { DirectEntriesCatalogItem(catalog) }
        item { DirectEntriesGeneralSection(!editable, stack, source, entries) }
        if (own != null) item { DirectEntriesDeleteSection(confirmDelete) }
    } else {
        item { DirectEntriesItem(entries, !editable, selected) }
    }

    // Any save error is appended as the last item.
    val err = problem.value
    if (err != null) item { DirectErrorItem(err) }
}

/** Deletes [entry] from the own set. The editor closes right away, so a save error shows on the screen. */
internal fun deleteDirectEntry(
    entries: List<DirectEntry>,
    entry: DirectEntry,
    own: OwnDirectSet,
    model: AppModel,
    problem: MutableState<String?>,
    selected: MutableState<DirectEntry?>,
) {
    // Removes every entry with the same value. Because the editor closes next, the save result
    // goes to the page's problem state, where null clears an earlier error.
    problem.value = save(own, model, entries.filter { it.value != entry.value })
    selected.value = null
}

/**
 * With a null set nothing is saved and null, meaning no error, is returned.
 */
private fun save(set: OwnDirectSet?, model: AppModel, entries: List<DirectEntry>): String? =
    set?.let { model.saveOwnSet(it.copy(entries = entries)) }

@Composable
private fun EntryDialog(
    title: String,
    initialValue: String,
    initialComment: String,
    multiline: Boolean,
    confirm: String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onConfirm: (String, String) -> String?,
) {
    // Kept without keys, so the fields start from the initial values each time the dialog enters
    // composition. Callers compose it only while it is open.
    var value by remember { mutableStateOf(initialValue) }
    var comment by remember { mutableStateOf(initialComment) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = value.isNotBlank(),
                onClick = { error = onConfirm(value, comment); if (error == null) onDismiss() },
            ) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
        title = { Text(title) },
        text = {
            Column {
                BrandTextField(
                    label = tr("Адрес, сеть или домен"),
                    value = value,
                    onValueChange = { value = it; error = null },
                    errors = listOfNotNull(error),
                    autoFocus = true,
                    singleLine = !multiline,
                    minLines = if (multiline) 3 else 1,
                )
                // Multiline mode is used for adding: it shows a hint and has no comment field or
                // delete row. Single-line mode is used for editing and shows both.
                if (multiline) {
                    Text(
                        tr("Можно вставить сразу несколько: по одному в строке или через запятую."),
                        color = brandColors.secondaryText, fontSize = 12.sp,
                    )
                } else {
                    BrandTextField(tr("Комментарий"), comment, { comment = it })
                    if (onDelete != null) ActionRow(tr("Удалить запись"), Icons.Filled.Delete, Brand.error, onClick = onDelete)
                }
            }
        },
    )
}
