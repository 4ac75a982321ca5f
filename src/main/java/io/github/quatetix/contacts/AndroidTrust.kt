/*
 * Exports the platform's default trusted certificates as one PEM bundle. A null keystore makes the
 * factory load the system roots. The issuers of every X509 trust manager are Base64-encoded into
 * BEGIN/END CERTIFICATE blocks with 64-character lines and returned as ASCII bytes.
 */
package io.github.quatetix.contacts

import android.util.Base64
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object AndroidTrust {
    fun roots(): ByteArray {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        val certificates = factory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.toList() }
        // An empty list throws IllegalStateException instead of yielding an empty bundle.
        check(certificates.isNotEmpty()) { "Android trust certificates are unavailable" }
        return certificates.joinToString("\n") { certificate: X509Certificate ->
            val encoded = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
            "-----BEGIN CERTIFICATE-----\n" +
                encoded.chunked(64).joinToString("\n") +
                "\n-----END CERTIFICATE-----\n"
        }.toByteArray(Charsets.US_ASCII)
    }
}
