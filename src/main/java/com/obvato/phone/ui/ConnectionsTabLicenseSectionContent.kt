package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.LicenseBanner

/**
 * Tapping the banner row pushes the license screen onto the shared navigation stack, which this
 * class changes in place.
 */
private class ConnectionsTabLicenseSectionContent(private val banner: LicenseBanner, private val stack: MutableList<Dest>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        LicenseBannerRow(banner) { stack.add(Dest.License) }
    }
}
