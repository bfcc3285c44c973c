// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// the certificate it makes for itself at start.
package stubs.gateway

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A fresh EC key and a self-signed certificate for 127.0.0.1 and localhost, good for 30 days. */
class SelfSignedCertificate private constructor(
    val certificate: X509Certificate,
    val sslContext: SSLContext,
) {
    /** SHA-256 of the certificate's DER, lowercase hex: what a profile pins. */
    val sha256Hex: String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

    companion object {
        fun create(commonName: String): SelfSignedCertificate {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val name = X500Name("CN=$commonName, O=stand-in FortiGate")
            val builder = JcaX509v3CertificateBuilder(
                name, BigInteger(64, SecureRandom()).add(BigInteger.ONE),
                Date(now - 86_400_000L), Date(now + 30 * 86_400_000L), name, keys.public,
            ).addExtension(
                Extension.subjectAlternativeName, false,
                GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))),
            )
            val certificate = JcaX509CertificateConverter()
                .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)))
            val password = CharArray(0)
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("gateway", keys.private, password, arrayOf(certificate))
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, password) }.keyManagers
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            return SelfSignedCertificate(certificate, context)
        }
    }
}
