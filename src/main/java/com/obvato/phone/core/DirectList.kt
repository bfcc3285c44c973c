/*
 * Serializable pair of DIRECT address and domain lists; isEmpty holds only when both lists are
 * empty.
 */
package com.obvato.phone.core

import kotlinx.serialization.Serializable

@Serializable
data class DirectList(
    val addresses: List<String> = emptyList(),
    val domains: List<String> = emptyList()
) {
    fun isEmpty(): Boolean = addresses.isEmpty() && domains.isEmpty()
}
