package com.obvato.phone.ui

import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.tr

/** Two buckets that [DirectEntry.isNetwork] splits direct entries into. */
enum class EntryGroup {
    NETWORKS,
    DOMAINS,
    ;

    val title: String
        get() = if (this == NETWORKS) tr("Адреса и сети") else tr("Домены")

    /**
     * Each entry lies in exactly one group: NETWORKS when isNetwork is true, otherwise DOMAINS.
     */
    fun contains(entry: DirectEntry): Boolean = (this == NETWORKS) == entry.isNetwork
}
