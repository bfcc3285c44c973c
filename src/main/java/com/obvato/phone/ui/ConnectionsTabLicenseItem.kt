package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvato.phone.core.LicenseBanner

private class ConnectionsTabLicenseItem(private val banner: LicenseBanner, private val stack: MutableList<Dest>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The same stack list is passed down to the section content, so pushes here reach the
        // caller's navigation.
        Section(content = ConnectionsTabLicenseSectionContent(banner, stack))
    }
}
