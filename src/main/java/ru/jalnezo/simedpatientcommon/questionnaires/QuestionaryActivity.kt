/*
 * Shows a web form whose URL arrives in the launching intent, and closes itself after the form is
 * submitted. onCreate sets up the WebView and adds a page-finished hook that injects a submit
 * listener. It also registers a JsInterface, built from onComplete, under the name Android, and
 * that listener calls it.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import ru.jalnezo.simedpatientcommon.R

class QuestionaryActivity : AppCompatActivity() {


    companion object {
        /**
         * Intent extra key for the form URL; if the extra is missing, nothing is loaded.
         */
        val FORM_URL = "form_url"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_webview)

        intent.apply {
            if (hasExtra(FORM_URL)) {
                val webview =
                    findViewById<WebView>(R.id.wv_browser)!!.apply {
                        settings.javaScriptEnabled = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.setSupportZoom(true)
                        settings.builtInZoomControls = true
                        settings.setDisplayZoomControls(false)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // The listener is injected again after every page load, because
                                // each new page starts without it.
                                this@apply.evaluateJavascript(
                                    "javascript:(window.addEventListener(\"submit\", " +
                                            "() => { Android.onComplete() }))"
                                ) { }
                                super.onPageFinished(view, url)
                            }
                        }
                        // This name must match the Android object that the injected script calls.
                        addJavascriptInterface(JsInterface(this@QuestionaryActivity::onComplete), "Android")
                    }

                intent.getStringExtra(FORM_URL)?.apply {
                    webview.loadUrl(this)
                }
            }
        }
    }

    private fun onComplete() {
        // Через 2,5 сек закроем окно заполнения формы
        val timer = Timer()
        timer.schedule(object :TimerTask() {
            override fun run() {
                // Cancelling the one-shot timer lets its background thread end instead of
                // lingering.
                timer.cancel()
                this@QuestionaryActivity.finish()
            }
        }, 2500)
    }

}
