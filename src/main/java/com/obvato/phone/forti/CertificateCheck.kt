package com.obvato.phone.forti

/** The result of checking a gateway's TLS certificate, as [GatewayCertificateProbe] reports it. */
sealed interface CertificateCheck {
    data object Idle : CertificateCheck
    data object Checking : CertificateCheck
    /** The system trusts the certificate. */
    data object Trusted : CertificateCheck
    /** Not trusted by the system; [digest] is the leaf's SHA-256 in hex. */
    data class Unknown(val digest: String) : CertificateCheck
    data class Failed(val message: String) : CertificateCheck
}
