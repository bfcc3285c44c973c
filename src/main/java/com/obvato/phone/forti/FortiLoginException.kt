/*
 * Login failures form a sealed set, so a when over them can cover every case. Http and
 * Configuration carry the underlying error object, and UnexpectedResponse keeps the status and
 * body text.
 */
package com.obvato.phone.forti

/** Типизированные ошибки логина. */
sealed class FortiLoginException : Exception {
    private constructor(message: String) : super(message)

    class BadCredentials : FortiLoginException("bad credentials")
    class OtpRequired : FortiLoginException("otp required")
    class BadOtp : FortiLoginException("")
    class Http(val error: FortiHttpResponseReader.ReadException) :
        FortiLoginException("http")
    class Configuration(val error: FortiConfigXmlException) :
        FortiLoginException("configuration")
    class UnexpectedResponse(val status: Int, val body: String) :
        FortiLoginException("unexpected response $status")
    class ConnectionClosed :
        FortiLoginException("connection closed")
}
