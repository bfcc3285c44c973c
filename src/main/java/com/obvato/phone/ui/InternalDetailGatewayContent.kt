/*
 * Renders a profile's gateway facts as label/value rows with a divider before each row after the
 * first: host and port, username, an optional realm, and counts of addresses and domains.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

// ---------------------------------------------------------------------------
// Gateway facts: address, user, realm, address and domain counts.
// ---------------------------------------------------------------------------

@Composable
internal fun ColumnScope.InternalDetailGatewayContent(profile: InternalProfile) {
    // Host and port are joined with a colon, so host gw and port 443 show as gw:443.
    ValueRow(tr("Адрес"), "${profile.host}:${profile.port}")
    RowDivider()
    ValueRow(tr("Пользователь"), profile.username)
    // An empty realm skips both the row and its leading divider.
    if (profile.realm.isNotEmpty()) {
        RowDivider()
        ValueRow(tr("Область"), profile.realm)
    }
    RowDivider()
    ValueRow(tr("Адреса и сети"), profile.addresses.size.toString())
    RowDivider()
    ValueRow(tr("Домены"), profile.domains.size.toString())
}
