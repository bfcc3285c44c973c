/*
 * Places the license banner in a Section with no title and passes the body to
 * ConnectionsTabLicenseSectionContent.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.LicenseBanner

@Composable
internal fun LazyItemScope.ConnectionsTabLicenseItem(banner: LicenseBanner, stack: MutableList<Dest>) {
    Section { ConnectionsTabLicenseSectionContent(banner, stack) }
}
