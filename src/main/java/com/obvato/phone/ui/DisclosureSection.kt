/*
 * Shows the collapsed "advanced" settings: the WireGuard port, the SSH port and the VPS user.
 * DisclosureSection only wraps the fields in a Disclosure, and DisclosureSectionContent draws
 * them. The WireGuard port is saved as a new state built by state.update and passed to set. The
 * SSH port and user are written straight into vps.runner, so set never sees them.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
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
        // Content is a member extension, so run supplies the DisclosureSectionContent instance as
        // dispatch receiver, while the enclosing ColumnScope supplies the extension receiver.
        Disclosure(tr("Дополнительно")) { DisclosureSectionContent(profile, state, set, vps).run { Content() } }
    }
}

/** Порт WireGuard, порт SSH и пользователь VPS. */
internal class DisclosureSectionContent(
    private val profile: ExitProfile,
    private val state: ExitWizardState,
    private val set: (ExitWizardState) -> Unit,
    private val vps: VpsRunControl,
) {
    @Composable
    fun ColumnScope.Content() {
        // The field shows the port from the profile passed in, but the write copies d.profile from
        // the draft inside the state, changing only endpointPort.
        IntField(tr("Порт WireGuard"), profile.endpointPort,
            state.errors(FormField.ENDPOINT_PORT)) {
            set(state.update { d -> d.copy(profile = d.profile.copy(endpointPort = it)) })
        }
        // No validation runs for the SSH port, so emptyList() is passed and no error note is ever
        // shown under this field.
        IntField(tr("Порт SSH"), vps.runner.sshPort, emptyList(), onChange = { vps.runner.sshPort = it })
        BrandTextField(tr("Пользователь"), vps.runner.user, { vps.runner.user = it }, mono = true)
    }
}
