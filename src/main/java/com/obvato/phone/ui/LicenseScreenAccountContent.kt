/*
 * Draws the account part of the license screen inside a column: a header with the signed-in
 * account name, then action rows separated by dividers. Whether anyone is signed in comes from the
 * registration's account, and a null registration counts as signed out. Signed out shows a sign-in
 * row that fetches a login URL from the model in the given coroutine scope; signed in shows a site
 * cabinet row and a sign-out row. The support row appears in both cases. Sign-out here only raises
 * confirmSignOut, and signingOut is read but never set.
 */
package com.obvato.phone.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.AppModel
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.LicenseSync
import com.obvato.phone.core.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Account rows of the license screen: sign-in or cabinet, support and sign-out. */
internal class LicenseScreenAccountContent(
    private val registration: DeviceRegistration?,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val context: Context,
    private val sync: LicenseSync,
    private val signingIn: MutableState<Boolean>,
    private val signingOut: MutableState<Boolean>,
    private val confirmSignOut: MutableState<Boolean>,
) {
    /**
     * Extension on ColumnScope, so it can only be called from inside a column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        // Null when registration is null or has no account; this single value picks every branch
        // below.
        val account = registration?.account
        // Header row with the account name, if signed in.
        Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 12.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all leftover width, which pushes the account name to the
            // row's end.
            Text(tr("Аккаунт"), modifier = Modifier.weight(1f))
            if (account != null) {
                // maxLines = 1 keeps a long account name from wrapping the header.
                Text(
                    account,

                            color = brandColors.secondaryText,
                    maxLines = 1,
                )
            }
        }
        if (account == null) {
            RowDivider()
            // Disabled while signingIn is true, so repeated taps cannot start a second request.
            ActionRow(
                tr("Войти…"),
                Icons.Filled.AccountCircle,

                        enabled = !signingIn.value,
            ) {
                // The request runs in the screen's scope, so the click handler returns at once.
                scope.launch {
                    signingIn.value = true
                    // A null URL opens nothing; the flag is still cleared below.
                    val url = model.loginUrl()
                    if (url != null) openUrl(context, url)
                    // Reset after the attempt so the row becomes tappable again.
                    signingIn.value = false
                }
            }
        } else {
            RowDivider()
            // Opens sync.cabinetUrl directly; unlike sign-in, nothing is fetched first.
            ActionRow(
                tr("Личный кабинет на сайте"),
                Icons.Filled.AccountCircle,

                        onClick = { openUrl(context, sync.cabinetUrl) },
            )
        }
        RowDivider()
        // Shown whether or not an account is signed in.
        ActionRow(
            tr("Написать в поддержку"),
            Icons.Filled.ChatBubbleOutline,

                    onClick = { openUrl(context, sync.supportUrl) },
        )
        if (account != null) {
            RowDivider()
            // Enabled only while signingOut is false; this class reads that flag but never sets
            // it.
            ActionRow(
                tr("Выйти"),
                Icons.AutoMirrored.Filled.Logout,

                        tint = Brand.error,
                enabled = !signingOut.value,
            ) {
                // Only asks for confirmation; no sign-out happens here.
                confirmSignOut.value = true
            }
        }
    }
}
