package com.obvato.phone.forti

import java.io.IOException

/** Errors from opening a FortiGate TLS connection. Subclasses [IOException]. */
sealed class FortiConnectException(message: String) : IOException(message) {

    /**
     * The server certificate was not trusted.
     * @param sha256Hex SHA-256 fingerprint of the certificate, in hex
     */
    class CertificateRejected(val sha256Hex: String) : FortiConnectException("certificate rejected: $sha256Hex")

    /** The connection could not be established. */
    class ConnectionFailed(val reason: String) : FortiConnectException(reason)

    /** Connecting timed out. */
    class TimedOut(val reason: String) : FortiConnectException(reason)
}
