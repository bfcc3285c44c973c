/*
 * Renders the given banner as a LicenseBannerRow whose tap appends Dest.License to the caller's
 * destination stack.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.LicenseBanner

@Composable
internal fun ColumnScope.ConnectionsTabLicenseSectionContent(banner: LicenseBanner, stack: MutableList<Dest>) {
    LicenseBannerRow(banner) { stack.add(Dest.License) }
}
