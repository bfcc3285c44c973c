package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.tr

/** Дополнительные настройки, свёрнутые. */
internal class DisclosureSection(
    private val profile: ExitProfile,
    private val state: ExitWizardState,
    private val set: (ExitWizardState) -> Unit,
    private val vps: VpsRunControl,
) {
    @Composable
    fun ColumnScope.Content() {
        // run makes the new instance the receiver so its member extension Content() can be called
        // here.
        Disclosure(tr("Дополнительно")) { DisclosureContent(profile, state, set, vps).run { Content() } }
    }
}
