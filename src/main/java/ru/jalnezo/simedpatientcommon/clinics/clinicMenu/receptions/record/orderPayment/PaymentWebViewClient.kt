/*
 * A WebView client for a payment page that rules on SSL errors with the injected
 * TrustManagerFactory and watches each navigation for a success redirect. When a certificate is
 * reported as untrusted, its X509Certificate is read through reflection and offered to each
 * X509TrustManager in turn. The load goes ahead only if one of them accepts it; in every other
 * case it is cancelled. Every navigation is loaded into the same WebView, and a URL with the
 * success path calls the closing listener and then clears it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment

import android.annotation.SuppressLint
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PaymentWebViewClient(
    private val trustManagerFactory: TrustManagerFactory
) : WebViewClient( ) {

    companion object {
        private const val TAG = "MyWebViewClient"
    }

    interface IWebViewClosingHandler {
        fun close( )
    }

    /**
     * Kept until the success redirect is seen, then set to null, so close() runs at most once for
     * each listener that is set.
     */
    private var mClosingListener: IWebViewClosingHandler? = null
    fun setClosingListener( closingListener: IWebViewClosingHandler? ) {
        mClosingListener = closingListener
    }

    @SuppressLint( "WebViewClientOnReceivedSslError" )
    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        Log.d( TAG, "onReceivedSslError" )
        var passVerify = false

        // Only SSL_UNTRUSTED gets a check; any other primary error leaves passVerify false, and
        // the load is cancelled.
        if ( error.primaryError == SslError.SSL_UNTRUSTED ) {
            val untrustedCert: SslCertificate = error.certificate
            val sslIssuer = untrustedCert.issuedTo
            val subjectDN = sslIssuer.dName
            Log.d( "WEB_VIEW_EXAMPLE", "subjectDN: " + subjectDN )

            try {
                // specify the field we want to access by name
                val f = untrustedCert.javaClass.getDeclaredField( "mX509Certificate" )
                // specify that we want to allow access to this field, even if it is non-public
                f.isAccessible = true
                // then, get the field value from the cert
                val cert = f.get( untrustedCert ) as X509Certificate
                val x509CertificateList = mutableListOf( cert )
                // The first manager that accepts the one-certificate chain ends the loop with
                // passVerify true. A manager that throws resets it and the loop goes on. If the
                // factory has no X509TrustManager, passVerify stays false.
                for ( trustManager in trustManagerFactory.trustManagers ) {
                    if ( trustManager is X509TrustManager ) {
                        try {
                            trustManager.checkServerTrusted(
                                x509CertificateList.toTypedArray( ),
                                "generic"
                            )
                            passVerify = true
                            break
                        } catch ( e: Exception ) {
                            Log.e( TAG, "verify trustManager failed", e )
                            passVerify = false
                        }
                    }
                }

                Log.d( TAG, "passVerify: $passVerify" )
            } catch ( e: Exception ) {
                Log.e( TAG, "verify cert fail", e )
            }
        }
        if ( passVerify ) {
            handler.proceed( )
        } else {
            handler.cancel( );
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean {
        view.loadUrl(
            url
        )
        // The match ignores case, so a URL such as .../SberRedirect/Success?x=1 also closes the
        // page.
        if ( url.lowercase( Locale.getDefault( ) )
                .contains( "sberredirect/success" ) ) {
            if ( mClosingListener != null ) {
                mClosingListener!!.close( )
            }
            mClosingListener = null
        }
        return true // Returning true means the url is handled here: it has been loaded in the webview itself above.
    }
}
