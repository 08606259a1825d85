/*
 * Shows a completed questionnaire, identified by guid, as server-rendered HTML inside a modal
 * bottom sheet. Whenever the active user from the activity-scoped UserDataViewModel changes, it
 * clears the shared data, error and loaded states and requests the form from the API service. The
 * sheet then shows the error text, a loading indicator or the HTML in a WebView, in that order of
 * precedence. The loaded flag ensures the HTML is pushed into the WebView once per fetch rather
 * than on every recomposition.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormRequest
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun QuestionaryResultsView(
    guid: String,
    onDismiss: () -> Unit
){
    val scope = rememberCoroutineScope()
    // The cast assumes the host activity is a ComponentActivity, which also serves as the
    // ViewModelStoreOwner so the view model is the one shared with the rest of the activity.
    val context = LocalActivity.current as ComponentActivity
    val service = remember(context){ ApiClient.getService(context) }
    val model: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val user by model.activeUser.collectAsState()
    // Set to true after the HTML is handed to the WebView, so later recompositions do not reload
    // the page and reset its scroll and zoom.
    val loaded = remember{ mutableStateOf(false) }
    val data = remember{ mutableStateOf<String?>(null) }
    val error = remember{ mutableStateOf<String?>(null) }

    val storeScrollState = rememberScrollState()
    // Passing true skips the partially expanded state, so the sheet opens at full height.
    val sheetState = rememberModalBottomSheetState(true)
    // Tracks the scroll state's maxValue in pixels, so the check below reruns as the scrollable
    // range changes.
    val contentHeight = remember { derivedStateOf { storeScrollState.maxValue } }
    val density = LocalDensity.current
    val configuration = LocalWindowInfo.current
    val screenHeight = configuration.containerSize.height
    // The web content needs a bounded height once it no longer fits next to the close button
    val needsScroll = remember(contentHeight.value) {
        val contentPx = contentHeight.value.toFloat()
        // For example, with a 2000 px container and a density of 3, 60.dp is 180 px, leaving 1820
        // px. A maxValue of 1900 then sets needsScroll to true.
        val availablePx = screenHeight - with(density) { 60.dp.toPx() }
        contentPx > availablePx
    }

    // Keyed on user, so switching users restarts the fetch. While user is null nothing is
    // requested and the loading indicator stays up.
    LaunchedEffect(user) {
        user?.let { u ->
            data.value = null
            error.value = null
            loaded.value = false
            try {
                var request = CompletedFormRequest(
                    DataPathDefault.clinicIdLoadFromXml(context),
                    model.getUserBarcode(u.PatientId),
                    model.getMainUserPhone(),
                    guid
                )
                val completedForm = service.getCompletedForm(request = request)
                data.value = completedForm.completedForm.content
            } catch (e: Exception) {
                // Falls back to toString when the exception has no localized message, so the error
                // branch always has non-null text to show.
                error.value = e.localizedMessage ?: e.toString()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding(),  verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // An error takes precedence over data. The indicator is shown only while there is
            // neither an error nor content.
            error.value?.let {
                PrimaryTextError("Ошибка: $it")
            } ?: run {
                data.value?.let {
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dimensionResource(R.dimen.default_padding)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        AndroidView(
                            modifier = Modifier
                                .verticalScroll(storeScrollState)
                                .then(if(!needsScroll) Modifier else Modifier.weight(0.9f)),
                            factory = { context ->
                                WebView(context).apply {
                                    webViewClient = WebViewClient()
                                    // Together, the wide viewport and overview mode zoom out to
                                    // fit the page width. Pinch zoom stays available without
                                    // on-screen zoom buttons.
                                    settings.loadWithOverviewMode = true
                                    settings.setUseWideViewPort(true)
                                    settings.setSupportZoom(true)
                                    settings.setBuiltInZoomControls(true)
                                    settings.setDisplayZoomControls(false)
                                    // A transparent background lets the sheet's white container
                                    // colour show behind the page.
                                    setBackgroundColor(Color.TRANSPARENT)
                                }
                            },
                            update = {
                                if (!loaded.value) {
                                    // The HTML is loaded with a null base URL, so any relative
                                    // links in it have nothing to resolve against.
                                    it.loadDataWithBaseURL(null, data.value ?: "", "text/html", "utf-8", null)
                                    loaded.value = true
                                }
                            }
                        )
                        if(!needsScroll){
                            // Pushes the button row to the bottom of the sheet when the page is
                            // short.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = dimensionResource(R.dimen.default_padding)),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                        ) {
                            PrimaryButton(
                                text = "Закрыть",
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    scope.launch {
                                        // The hide animation is awaited before onDismiss is
                                        // called, so the sheet slides out before the caller
                                        // removes it from composition.
                                        sheetState.hide()
                                        onDismiss()
                                    }
                                }
                            )
                        }
                    }
                } ?: LoadingIndicator(Modifier.size(40.dp))
            }
        }
    }
}
