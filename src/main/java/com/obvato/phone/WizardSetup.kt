package com.obvato.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.ui.VpsSetupRunner

/** Состояние мастера установки узла. Каждое присваивание [state] сообщается
 *  владельцу через [changed]. */
class WizardSetup internal constructor(
    initial: ExitWizardState,
    val runner: VpsSetupRunner,
    private val changed: () -> Unit,
) {
    /**
     * Backed by Compose state so readers recompose; assign through state so the owner is notified.
     */
    private var current by mutableStateOf(initial)

    var state: ExitWizardState
        get() = current
        set(value) {
            current = value
            // Runs after the write, even when the new value equals the old one.
            changed()
        }

    /** Есть ли в мастере введённые данные. */
    internal val worthKeeping: Boolean get() = current.hasInput
}
