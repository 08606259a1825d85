/*
 * Sets rendered to true about 100 ms after the WebView reports a finished page, so Compose state
 * readers can react. The delay runs in the given scope, so cancelling that scope skips the update.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UserConsentDialogWebViewClient(
    private val scope: CoroutineScope,
    private val rendered: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        scope.launch {
            delay(100)
            rendered.value = true
        }
    }
}
