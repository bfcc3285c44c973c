package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

/**
 * Секция «Другие устройства» — пауза другого вашего устройства с этим профилем.
 */
@Composable
internal fun InternalEditorDeviceSection(profile: MutableState<InternalProfile>) {
    Section(
        tr("Другие устройства"),
        tr("Перед подключением Контур спросит через сайт, не подключено ли другое " +
            "ваше устройство с этим профилем, и предложит поставить его на паузу. Выбитое " +
            "устройство не переподключается в ответ, а ждёт, пока шлюз освободится. Нужны " +
            "вход в аккаунт Контура и синхронизация профилей; без них Контур просто перестаёт " +
            "переподключаться, если шлюз выбивает сессию дважды подряд."),
    ) {
        // SingleDeviceSectionContent receives the whole profile state, so whatever it changes is written into
        // the same profile this editor shows.
        with(SingleDeviceSectionContent(profile)) { Content() }
    }
}
