/*
 * Shows a lazy-list section whose note lists the setup's direct additions on one line.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.EditorSetup
import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.ExitEditorDirectAdditionsItem(setup: EditorSetup) {
    // Additions are joined with comma and space, so an empty list passes an empty string to tr.
    Section(tr("Прямо в интернет")) { NoteText(tr("Из кода придут сети: %s", setup.directAdditions.joinToString(", "))) }
}
