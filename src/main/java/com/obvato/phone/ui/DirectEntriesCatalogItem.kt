/*
 * Renders a read-only section for a catalog set. The section holds a fixed translated text, an
 * optional summary note and a row with the formatted update date. Section gets null in the place
 * where the name item passes its heading. Nothing here edits the set or calls the model, so the
 * only inputs are the set's summary and its updatedAt value.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.obvato.phone.core.CatalogSet
import com.obvato.phone.core.L10n
import com.obvato.phone.core.tr

import java.text.DateFormat

/** Read-only details of a set maintained by the site: its summary and the date of the last update. */
@Composable
internal fun LazyItemScope.DirectEntriesCatalogItem(catalog: CatalogSet) {
    Section(
        null,
        tr("\u041d\u0430\u0431\u043e\u0440 \u0432\u0435\u0434\u0451\u0442 \u0441\u0430\u0439\u0442: \u043e\u043d \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0441\u0430\u043c, \u0438 \u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0435\u0433\u043e \u043d\u0435\u043b\u044c\u0437\u044f. \u041a\u043d\u043e\u043f\u043a\u0430 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u0435\u0439\u0447\u0430\u0441\u00bb \u0435\u0441\u0442\u044c \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435 \u00ab\u041f\u0440\u044f\u043c\u043e \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u00bb."),
    ) {
        // summary() is called twice, once to test it and once to display it. When the summary is
        // empty, no note is drawn, and the section then holds only the date row.
        if (catalog.summary().isNotEmpty()) {
            NoteText(catalog.summary(), MaterialTheme.colorScheme.onSurface)
        }
        // The date uses DateFormat's MEDIUM style in L10n.locale, so the same updatedAt value is
        // printed differently depending on the app's locale.
        ValueRow(
            tr("\u041e\u0431\u043d\u043e\u0432\u043b\u0451\u043d"),
            DateFormat.getDateInstance(DateFormat.MEDIUM, L10n.locale).format(catalog.updatedAt),
        )
    }
}
