/*
 * Places RemoveKeyAction in an untitled Section whose footer warns that connections stop until a
 * new licence arrives.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.core.tr

/**
 * Секция с единственным пунктом «Удалить ключ…» и поясняющим текстом.
 */
class RemoveKeySection(private val confirmRemove: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Section(
            footer = tr("Подключения остановятся, пока телефон не получит новую лицензию с сервера или вы не введёте ключ."),
        ) {
            // apply provides the action as receiver; the Section lambda must supply the
            // ColumnScope that Content needs.
            RemoveKeyAction(confirmRemove).apply { Content() }
        }
    }
}
