/*
 * Supplies a trust manager for Ktor's CIO engine, and configureCioTls installs
 * combinedTrustManager as its HTTPS trust manager. Server chains are checked against the platform
 * store first. If that check throws, and only when the app's flags mark it debuggable, the chain
 * is checked again against a key store holding just the bundled PEM certificate. Client chains go
 * to the platform store alone. All three managers are built lazily on first use and then reused
 * for the life of the process.
 */
package cl.teldarix.erp.velnevex

import android.content.pm.ApplicationInfo
import io.ktor.client.engine.cio.CIOEngineConfig
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.text.Charsets

// Android-specific TLS trust: the system trust store, with a bundled local development CA as fallback
// in debuggable builds only.
private const val localDevelopmentCaPem = """
-----BEGIN CERTIFICATE-----
MIIDPTCCAiWgAwIBAgIBATANBgkqhkiG9w0BAQsFADBAMRwwGgYDVQQDExNQeW1l
ZnkgTG9jYWwgRGV2IENBMRMwEQYDVQQKEwpQeW1lZnkgRGV2MQswCQYDVQQGEwJD
TDAeFw0yNjEwMTYxNTQ4MTJaFw0zNjEwMTYxNTQ4MTJaMEAxHDAaBgNVBAMTE1B5
bWVmeSBMb2NhbCBEZXYgQ0ExEzARBgNVBAoTClB5bWVmeSBEZXYxCzAJBgNVBAYT
AkNMMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtRCyGndHGSMc4rUv
LydX8t+D4VAcg8sjIkhPKYNzaV9RLPsWmR+IT9av06O4laBOa87Mou42A9CIIzlf
Rw1DdMqbnfKUVbGqUZKE49Ar//exS8AZrcRUalSqcyEOubKh4WBGr0IUTo8Vd151
Vs6BB+dPtjbtK7fYn0VTCNhGHqWDVvaNnPJxqVLc1ZBwzkjkGIhbJX3X8VWeM52V
j+1olq7ik0bsbOoCytsFHToOVa2G8Kvzhk7hjCUkB9AnBNLG0SZjzl5KI5adw8zF
ZXLjkkZwJtCNuFvZXFTSIE7dhrgoNGes8IXHEmgt1dV4jKwVkniqWnZ5SG4qWzpn
YdillQIDAQABo0IwQDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAd
BgNVHQ4EFgQUVagbJXoMhZZ1HucO3lB3VqL0FW0wDQYJKoZIhvcNAQELBQADggEB
ADJGQs6+8UB4o1/+58WNalkKHztOvAmgX0mdLc92QMixMJ5io6sz6vi9PSwOHlJJ
R0PhFZfzrkeHx6X6tQZLcXYxZoim5c/YcGjhIXUixxLOYqlqkKiSp94aBFmfWtRk
sIw5Gl++Fi7jJGDm9XB+3GB3bsCRmMxhGwuUrm3CKF+4csPYxaieX+rb8veaGg96
jncTy9vEkbENDdALJuZt8k4ErP6zRF0r0vMbrGgmZ06tLlkunJh91DDwAxTpFFw/
WKoCWn5f18r+m7I+JFaW7EFlojLwLCT6vDYxeVzyZBMrMubQxMGCH25y+vLDEHX6
wdPqabUGEv0XyCsOOQv5OSY=
-----END CERTIFICATE-----
"""

/**
 * Passing null makes the factory fall back to the platform's default trust anchors.
 */
private val systemTrustManager: X509TrustManager by lazy { createTrustManager(null) }

private val localDevelopmentTrustManager: X509TrustManager by lazy {
    val factory = CertificateFactory.getInstance("X.509")
    val certificate =
        factory.generateCertificate(
            ByteArrayInputStream(localDevelopmentCaPem.toByteArray(Charsets.UTF_8))
        )
    val keyStore =
        KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null creates an empty in-memory store, and this must happen first
            // because setCertificateEntry fails on an uninitialized KeyStore.
            load(null)
            setCertificateEntry("teldarix-local-development-ca", certificate)
        }
    // The resulting manager trusts only chains that end at this one certificate.
    createTrustManager(keyStore)
}

private val combinedTrustManager: X509TrustManager by lazy {
    object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            systemTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            try {
                systemTrustManager.checkServerTrusted(chain, authType)
            } catch (systemFailure: CertificateException) {
                // The debuggable flag is read on every system failure, and in other builds the
                // original exception is rethrown unchanged.
                if (TeldarixApplication.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) throw systemFailure
                try {
                    localDevelopmentTrustManager.checkServerTrusted(chain, authType)
                } catch (localFailure: CertificateException) {
                    // Both reasons stay visible because the local failure is thrown with the
                    // system failure attached as suppressed.
                    localFailure.addSuppressed(systemFailure)
                    throw localFailure
                }
            }
        }

        /**
         * Building this list also creates the local manager, even in non-debuggable builds.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            systemTrustManager.acceptedIssuers + localDevelopmentTrustManager.acceptedIssuers
    }
}

private fun createTrustManager(keyStore: KeyStore?): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(keyStore)
    // single() throws if the factory yields zero or several X509 trust managers.
    return factory.trustManagers.filterIsInstance<X509TrustManager>().single()
}

fun configureCioTls(config: CIOEngineConfig) {
    config.https { trustManager = combinedTrustManager }
}
