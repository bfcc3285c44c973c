/*
 * Tunnel failures form a sealed set; Framing and Ppp expose their reason both as a field and as
 * the message, while the others use fixed messages.
 */
package com.obvato.phone.forti

/** Ошибки туннеля. */
sealed class FortiTunnelException : Exception {
    private constructor(message: String) : super(message)

    class AlreadyStarted : FortiTunnelException("already started")
    class NotEstablished : FortiTunnelException("not established")
    class Closed : FortiTunnelException("closed")
    class Timeout : FortiTunnelException("timeout")
    class Framing(val reason: String) : FortiTunnelException(reason)
    class Ppp(val reason: String) : FortiTunnelException(reason)
}
