/*
 * Shows the manual licence-key entry inside a titled Section with an explanatory subtitle. Its
 * scope, model and the three MutableState holders (open flag, entered text, error) pass unchanged
 * to KeySectionContent, so the caller owns that state.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Раздел ручного ввода ключа лицензии.
 */
class ManualKeyItem(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val keyOpen: MutableState<Boolean>,
    private val keyText: MutableState<String>,
    private val keyError: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Section(
            tr("Ключ вручную"),
            tr("Обычно не нужен: после входа в аккаунт телефон получает лицензию сам. Сюда вставляют ключ, присланный поддержкой."),
        ) {
            // A new KeySectionContent wrapper is built on each recomposition, but the values it
            // edits live in the caller's MutableState holders.
            KeySectionContent(scope, model, keyOpen, keyText, keyError).apply { Content() }
        }
    }
}
