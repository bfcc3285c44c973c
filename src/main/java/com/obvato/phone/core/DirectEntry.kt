package com.obvato.phone.core

import kotlinx.serialization.Serializable

/**
 * A rule list entry: a free-form value (checked by [DirectEntryCheck]) and an
 * optional comment.
 */
@Serializable
data class DirectEntry(
    val value: String,
    val comment: String = "",
) {
    /** True when the trimmed value parses as an IPv4 network. */
    val isNetwork: Boolean get() = IPv4Network.parse(value.trim()) != null
}
