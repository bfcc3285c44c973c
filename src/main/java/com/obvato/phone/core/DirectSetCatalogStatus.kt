/*
 * States of a catalog check: Idle and Checking carry nothing, Failed carries a message and Ok
 * carries a Long at.
 */
package com.obvato.phone.core

sealed interface DirectSetCatalogStatus {
    data object Idle : DirectSetCatalogStatus
    data object Checking : DirectSetCatalogStatus
    data class Failed(val message: String) : DirectSetCatalogStatus
    data class Ok(val at: Long) : DirectSetCatalogStatus
}
