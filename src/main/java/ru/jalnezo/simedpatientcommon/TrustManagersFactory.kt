package ru.jalnezo.simedpatientcommon

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Builds the trust store the payment WebView checks untrusted certificates against: the device CA
 * store (system and user-installed certificates) plus any certificates bundled in assets/certs.
 */
class TrustManagersFactory {

    fun initTrustStore(context: Context): TrustManagerFactory {
        val deviceStore = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        for (alias in deviceStore.aliases()) {
            store.setCertificateEntry(alias, deviceStore.getCertificate(alias))
        }

        val certificateFactory = CertificateFactory.getInstance("X.509")
        val assets = context.assets
        assets.list(CERTS_DIR)?.forEach { name ->
            assets.open("$CERTS_DIR/$name").use { input ->
                store.setCertificateEntry("asset:$name", certificateFactory.generateCertificate(input))
            }
        }

        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        return factory
    }

    private companion object {
        const val CERTS_DIR = "certs"
    }
}
