package com.obvato.phone.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.tr

/**
 * Shows the registered account on one line of secondary text, or a translated placeholder when the
 * account is null.
 */
@Composable
internal fun SettingsAccountText(registration: State<DeviceRegistration>) {
    Text(
        registration.value.account ?: tr("не выполнен вход"),
        color = brandColors.secondaryText,
        maxLines = 1,
    )
}
