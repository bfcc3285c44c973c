/*
 * Wraps the gateway rows in a lazy-list item under a translated gateway heading.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.InternalDetailGatewayItem(profile: InternalProfile) {
    Section(tr("Шлюз")) {
        InternalDetailGatewayContent(profile)
    }
}
