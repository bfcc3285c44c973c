package com.obvato.phone.ui

import androidx.compose.runtime.mutableStateMapOf

/** Observable map of reported [HeaderSpec]s by key. */
internal class HeaderController {
    /**
     * Snapshot state map: readers recompose when an entry changes, and any object can serve as
     * key.
     */
    val specs = mutableStateMapOf<Any, HeaderSpec>()
}
