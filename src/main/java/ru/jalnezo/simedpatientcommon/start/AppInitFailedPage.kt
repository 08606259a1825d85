/*
 * Shows a retry screen after clinic loading fails, and calls onInitSuccess once the repository's
 * clinic list is non-empty. The repository's loading and error flows choose what the column shows,
 * and the retry button's fetch reports back through those same flows.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.flow.collectLatest

import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun AppInitFailedPage(onInitSuccess: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions rather than calling
    // getInstance each time.
    val clinicRepository = remember { ClinicRepository.getInstance(context) }
    val isLoading by clinicRepository.isLoading.collectAsState()
    val error by clinicRepository.error.collectAsState()

    // Keyed on Unit, so collection starts once on entering composition and stops on leaving;
    // onInitSuccess can fire on every non-empty emission.
    LaunchedEffect(Unit) {
        clinicRepository.clinics.collectLatest { clinics ->
            if (clinics.isNotEmpty()) onInitSuccess()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 20.dp, end = 20.dp, top = 20.dp)
    ) {
        // The error view needs both conditions: during a retry isLoading is true, so the spinner
        // replaces the button even while the old error remains.
        if (!isLoading && error != null) {
            AppLogo()
            PrimaryTextError(
                text = "Не удалось инициализировать приложение. Проверьте подключение к интернету и повторите попытку",
                textAlign = TextAlign.Center
            )
            PrimaryButton(
                text = "Повторить попытку",
                onClick = { clinicRepository.fetch() }
            )
        } else {
            FullScreenLoadingIndicator()
        }
    }
}
