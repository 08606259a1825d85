package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

// Date and time selection page: draws its header and hands over to the page content.
@Composable
fun DateTimeSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    // Scoped to the activity, so the selections below outlive this page's composition.
    val viewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    // Read once on first composition, so later changes to currentPageIndex do not update the
    // header.
    val pageIndex = remember { viewModel.currentPageIndex }
    val serviceKindStepsInfo by viewModel.serviceKindStepsInfo.collectAsState()

    val onBackClick = remember {{
        // Clears the chosen date and times before leaving, on both header and system back.
        viewModel.selectedReceptionDate = null
        viewModel.selectedTimeList = null
        onBack()
    }}

    BackHandler {
        onBackClick()
    }

    Column {
        RecordPageHeader(
            pageIndex = pageIndex,
            title = serviceKindStepsInfo.selectDateTime.title,
            onBack = onBackClick
        )
        DateTimeSelectionPageContent(onNext)
    }
}
