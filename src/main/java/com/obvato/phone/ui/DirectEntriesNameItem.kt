/*
 * Shows a text field bound to nameText and an action row that saves the own set through the model
 * under the typed name. The shared problem holder carries the result of the save back to the
 * caller's state.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvato.phone.AppModel
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.core.tr

/** The name of the user's own set; when saving reports a problem, the previous name is put back. */
@Composable
internal fun LazyItemScope.DirectEntriesNameItem(
    nameText: MutableState<String>,
    model: AppModel,
    own: OwnDirectSet,
    problem: MutableState<String?>,
) {
    Section(tr("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435")) {
        // Every keystroke only writes into nameText; nothing is saved until the action row below
        // is pressed.
        BrandTextField(
            tr("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435"),
            nameText.value,
            { nameText.value = it },
        )
        RowDivider()
        ActionRow(tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")) {
            // problem is overwritten on every save, so a successful save, which returns null, also
            // clears an earlier message.
            problem.value = model.saveOwnSet(own.copy(name = nameText.value))
            if (problem.value != null) {
                // own itself is not changed here. The reset reads own.name, which is the name the
                // set had when it was passed into this composable.
                nameText.value = own.name
            }
        }
    }
}
