package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

/** The state of the search page's spinner: Init waits 300 ms before showing it as Searching. */
enum class SearchState {
    Done,
    Init,
    Searching
}

/**
 * A found visit with the search term highlighted.
 */
@Composable
fun EMRSearchItem(
    record: ReceptionRecord,
    onRequestMedicalData: (String) -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit,
    medicalDocsRequestedIds: Set<String>,
    filterTerm: String
) {
    EMRListItem(
        record,
        isLoading = medicalDocsRequestedIds.contains(record.internetEntryGUID),
        onRequestMedicalData = onRequestMedicalData,
        onClick = onNavigateToRecord,
        searchTerm = filterTerm
    )
    HorizontalDivider()
}
