/*
 * Builds the list item that holds the entries section: a titled Section whose body is the
 * per-group list of entries, with an explanatory hint about domains and adding records.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.tr

/** Секция «Записи»; пояснение скрыто в режиме только для чтения. */
@Composable
internal fun LazyItemScope.DirectEntriesGeneralSection(
    readOnly: Boolean,
    stack: MutableList<Dest>,
    source: EntriesSource,
    entries: List<DirectEntry>,
) {
    // A null second argument leaves the hint out, and stack, source and entries pass unchanged to
    // the group list, which uses them for navigation and per-group counts.
    Section(
        tr("Записи"),
        if (readOnly) null else tr(
            "Домен разворачивается в адреса при включении выхода," +
                " поддомены нужно добавлять отдельно или брать набор с сетями." +
                " Новая запись добавляется кнопкой «+» вверху справа.",
        ),
        content = { DirectEntriesGroupList(stack, source, entries) },
    )
}
