package ru.jalnezo.simedpatientcommon.questionnaires

import android.webkit.JavascriptInterface

/**
 * Bridge object the questionnaire page calls as "Android"; onComplete reports a submitted form.
 */
class JsInterface(private val onCompleteCallback: () -> Unit) {
    @JavascriptInterface
    fun onComplete() = onCompleteCallback()
}
