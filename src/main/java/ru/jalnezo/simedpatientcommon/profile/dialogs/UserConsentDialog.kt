/*
 * Shows a document for the patient to sign. It renders an error text, a loading indicator while
 * the document is null, or the HTML in a scrollable WebView with a prompt, an accept button, an
 * optional cancel button and an optional payment-rules link. The accept button calls onAccept
 * directly, or, when phone confirmation is required, calls onShowPhoneDialog and leaves acceptance
 * to PhoneConfirmationModel, whose isSuccess flow triggers onAccept. The model's block countdown
 * disables the button, and its code error is shown as a toast. With requireScrollToBottom, the
 * button stays disabled until the rendered page has been scrolled to its end.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * An error takes precedence over the document, and a null document with no error means it is still
 * loading. A null baseText hides the prompt entirely.
 */
@Composable
fun UserConsentDialog(
    document: DocumentData?,
    error: String?,
    onAccept: () -> Unit,
    onCancel: () -> Unit,
    baseText: String? = "Подпишите пакет документов",
    requireScrollToBottom: Boolean = false,
    acceptButtonText: String = "Подписать",
    cancelButtonText: String = "Отмена",
    showCancelButton: Boolean = true,
    showPaymentInfoLink: Boolean = false,
    requirePhoneConfirm: Boolean = true,
    onShowPhoneDialog: () -> Unit = {},
    confirmModel: PhoneConfirmationModel = viewModel()
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Collecting these flows makes the dialog recompose on each change: isSuccess drives
    // acceptance, requestBlockedSecs gates the button, and codeError feeds the toast.
    val isCodeConfirmed by confirmModel.isSuccess.collectAsState()
    val requestBlockedSecs = confirmModel.requestBlockedSecs.collectAsState().value
    val requestCodeError = confirmModel.codeError.collectAsState().value
    // defaultClinic may be null, so the payment link below reads its rules link null-safely.
    val clinic = ClinicRepository.getInstance(context).defaultClinic.collectAsState().value
    val scrollState = rememberScrollState()
    // Once set, this flag is never cleared here, so scrolling back up keeps the accept button
    // enabled.
    val scrolledToBottom = remember { mutableStateOf(false) }
    // Keyed on document, so a new document resets this flag and the update block loads the new
    // HTML once.
    val loaded = remember(document) { mutableStateOf(false) }
    // Set by the WebView client after a page finishes loading. It is not keyed on document, so it
    // stays true afterwards.
    val rendered = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        onDispose {}
    }

    // Re-runs on every scroll change and when rendering completes. The rendered check keeps a
    // not-yet-rendered WebView, whose value and maxValue can already be equal, from counting as
    // read. If the page fits without scrolling, maxValue is 0, so the flag is set as soon as
    // rendered turns true.
    LaunchedEffect(key1 = scrollState.value, key2 = rendered.value) {
        if (scrollState.value == scrollState.maxValue && rendered.value) {
            scrolledToBottom.value = true
        }
    }
    // Fires whenever the model reports success, regardless of requirePhoneConfirm. It also fires
    // on first composition if isSuccess is already true.
    LaunchedEffect(isCodeConfirmed) {
        if (isCodeConfirmed) {
            onAccept()
        }
    }
    // Keyed on the error value, so the same message arriving twice in a row is not toasted again.
    // Null or empty errors show nothing.
    LaunchedEffect(requestCodeError) {
        if (!requestCodeError.isNullOrEmpty()) {
            Toast.makeText(context, requestCodeError, Toast.LENGTH_LONG).show()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (error != null) {
            PrimaryTextError("Ошибка: $error")
        } else if (document == null) {
            LoadingIndicator(modifier = Modifier.size(40.dp))
        } else {
            // The factory is remembered per coroutine scope, so the same lambda is passed across
            // recompositions. AndroidView creates the WebView from it once.
            AndroidView(
                factory = remember(coroutineScope) {
                    { context: Context ->
                        WebView(context).apply {
                            // Marks the document as rendered once the page has finished loading
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    // onPageFinished is called by the WebView outside composition.
                                    // The write to rendered goes through a coroutine on this
                                    // dialog's composition scope.
                                    coroutineScope.launch {
                                        rendered.value = true
                                    }
                                }
                            }
                            setBackgroundColor(Color.TRANSPARENT)

                            settings.loadWithOverviewMode = true
                            settings.useWideViewPort = false

                            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                        }
                    }
                },
                update = remember(document) {
                    { webView: WebView ->
                        if (!loaded.value) {
                            // The loaded guard keeps recompositions from reloading the HTML, which
                            // would reset the page and its scroll.
                            webView.loadDataWithBaseURL(null, document.content, "text/html", "utf-8", null)
                            loaded.value = true
                        }
                    }
                },
                modifier = Modifier
                    .weight(0.9f)
                    .verticalScroll(scrollState)
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 7.dp)
            ) {
                if (baseText != null) {
                    // The bold span covers characters 0 to 19, which is exactly "Прочитайте до
                    // конца", so changing that phrase means changing the range. The base text's
                    // first letter is lowercased so it continues the sentence; for example,
                    // "Подпишите пакет документов" becomes "Прочитайте до конца и подпишите пакет
                    // документов". An empty base text is left as is.
                    if (requireScrollToBottom) {
                        // The leading "read to the end" phrase is shown in bold
                        val text = AnnotatedString(
                            "Прочитайте до конца и ${if (baseText.isNotEmpty()) baseText.first().lowercase() + baseText.substring(1) else baseText}",
                            listOf(AnnotatedString.Range(SpanStyle(fontWeight = FontWeight.Bold), 0, 19))
                        )
                        Text(
                            text = text,
                            fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // Here the first letter is uppercased instead, since the base text starts
                        // the sentence.
                        PrimaryText(
                            if (baseText.isNotEmpty()) baseText.first().uppercase() + baseText.substring(1) else baseText,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // Shown only while the model reports a positive countdown. The same value keeps
                // the accept button disabled.
                if (requestBlockedSecs > 0) {
                    val message = "Запрос следующего кода возможен через $requestBlockedSecs сек."
                    SecondaryText(
                        message,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled only when scrolling is not required or already done, and no
                    // code-request block is active. For example, with requireScrollToBottom true
                    // and the page unread, or with 30 seconds still blocked, the button stays
                    // disabled.
                    PrimaryButton(
                        text = acceptButtonText,
                        modifier = Modifier.weight(1f),
                        onClick = { if (requirePhoneConfirm) { onShowPhoneDialog() } else { onAccept() } },
                        enabled = (!requireScrollToBottom || scrolledToBottom.value) && requestBlockedSecs == 0
                    )
                    // Without the cancel button, the accept button's weight gives it the full row
                    // width.
                    if (showCancelButton) {
                        Spacer(modifier = Modifier.width(15.dp))
                        PrimaryButton(
                            text = cancelButtonText,
                            modifier = Modifier.weight(1f),
                            onClick = onCancel
                        )
                    }
                }
                val clinicRules = clinic?.paymentRulesLink
                // The link block appears only when requested and when the clinic has a non-blank
                // rules link. Otherwise a 7 dp spacer keeps the bottom gap.
                if (showPaymentInfoLink && !clinicRules.isNullOrBlank()) {
                    Column(
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        val message =
                            "Для получения подробной информации о правилах оплаты пройдите по ссылке:"
                        SecondaryText(
                            message,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )

                        // Clicking parses the displayed text as a URI and starts an ACTION_VIEW
                        // activity with it.
                        ClickableText(
                            text = clinic?.paymentRulesLink
                                ?: stringResource(id = R.string.sberPolitic_url),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            onClick = {
                                val uri = Uri.parse(it)
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                context.startActivity(intent)
                            }
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.height(7.dp))
                }
            }
            // Android 10 and below get 30 dp of extra bottom space. The next spacer then adds the
            // navigation bar's height on all versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                Spacer(modifier = Modifier.height(30.dp))
            }
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
