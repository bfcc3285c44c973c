/*
 * Defines the closed set of PPP session events, so a when over them needs no else branch.
 */
package com.obvato.phone.forti

sealed interface PppEvent {
    data object LinkOpened : PppEvent
    data class NetworkOpened(val info: PppNetworkInfo) : PppEvent
    data object NetworkClosed : PppEvent
    data class Terminated(val reason: String) : PppEvent
    data object EchoTimeout : PppEvent
    data class Failed(val reason: String) : PppEvent
}
