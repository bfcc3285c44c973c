/*
 * Places the sync action rows inside a Section headed for the website. Its footer states that data
 * is encrypted on this phone and that the recovery code carries the key to other devices.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.SyncController
import com.obvato.phone.core.tr

@Composable
fun LazyItemScope.SyncActionsItem(
    sync: SyncController,
    busy: Boolean,
    dialog: MutableState<SyncDialog?>,
) {
    Section(
        header = tr("Сайт Контура"),
        footer = tr(
            "Данные шифруются на этом телефоне и хранятся в вашем " +
                "аккаунте на сайте Контура. Сайт не может их прочитать: " +
                "ключ есть только на ваших устройствах, на другое устройство " +
                "его переносит код восстановления."
        ),
    ) {
        SyncActionsSection(sync, busy, dialog)
    }
}
