/*
 * Derives the whole page from the activity-scoped EMRViewModel: the speciality tabs, the visits of
 * the chosen tab, and their grouping by year into collapsible sections. Below the header it shows
 * one of these, in priority order: a spinner while loading, an error, nothing before the first
 * load, an empty placeholder, or the sectioned list. Tab changes are written back to the model, so
 * the chosen tab survives leaving and reopening the page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.groupByYear
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.Tabs
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState

/**
 * The visits with medical data, by year, filtered by the speciality tab. onOpenRecord gets the
 * visit GUID; onRequestMedicalData requests a visit's extract; onSearch opens the search page.
 */
@Composable
fun EMRListPage(
    onOpenRecord: (String) -> Unit,
    onRequestMedicalData: (String) -> Unit,
    onSearch: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    val emrModel: EMRViewModel = viewModel(activity)
    val records by emrModel.emrRecords.collectAsState()
    val error by emrModel.emrRecordsError.collectAsState()
    val isLoading by emrModel.isLoading.collectAsState()
    // GUIDs of visits whose extract request is being sent; their items show a loading state.
    val requestedIds by emrModel.medicalDocsRequestedIds.collectAsState()
    val types by emrModel.emrTypes.collectAsState()
    val currentTab by emrModel.currentTab.collectAsState()

    // Only the specialities of loaded visits get a tab, after "Все".
    val tabs = remember(types, records) {
        // The leading null is the all-visits tab. A type with no matching visit gets no tab, and
        // neither does any type while records is null.
        listOf(null) + types.filter { t -> records?.any { it.doctorId == t.id } == true }
    }
    // Clamps a stored tab that no longer exists; for example, tab 3 with only two tabs falls back
    // to index 1.
    val tab = currentTab.coerceIn(0, tabs.lastIndex)
    val shown = remember(records, tabs, tab) {
        val doctorId = tabs[tab]?.id
        // Null records stay null, which the when below treats as not yet loaded.
        records?.filter { doctorId == null || it.doctorId == doctorId }
    }
    // Regrouped only when the filtered list changes.
    val (sectionContent, sections) = remember(shown) { (shown ?: emptyList()).groupByYear() }
    // The newest year is open from the start.
    val listState = rememberCollapsibleColumnState(listOfNotNull(records?.firstOrNull()?.year))
    // Re-runs when the sections change, for example after a tab switch, so the newest shown year
    // opens too; years already open stay open.
    LaunchedEffect(sections) {
        sections.firstOrNull()?.let { listState.expandedKeys.add(it.year) }
    }

    Column {
        PageHeader("Медицинские документы") {
            IconButton(onClick = onSearch, content = ComposableSingletonsEMRListPage.searchIcon)
        }
        // With only the all-visits tab there is nothing to choose, so the tab row is hidden.
        if (tabs.size > 1) {
            Tabs(tab, tabs, { it?.name ?: "Все" }, { emrModel.setCurrentTab(it) })
        }
        when {
            // Loading takes precedence over an error and over any list already loaded.
            isLoading -> FullScreenLoadingIndicator()
            !error.isNullOrEmpty() -> PrimaryTextError(
                "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: $error",
                Modifier.fillMaxSize().padding(15.dp).wrapContentSize(),
                textAlign = TextAlign.Center
            )
            // Before the first load nothing is drawn below the header.
            shown == null -> {}
            shown.isEmpty() -> PlaceholderText("Нет посещений с медицинскими документами", Modifier.fillMaxSize().wrapContentSize())
            else -> CollapsibleLazyColumn(
                sections = sections,
                sectionContent = sectionContent,
                sectionKey = { year },
                header = ComposableSingletonsEMRListPage.yearSectionHeader,
                state = listState
            ) { record, index, count ->
                EMRListItem(
                    record,
                    isLoading = requestedIds.contains(record.internetEntryGUID),
                    onRequestMedicalData = onRequestMedicalData,
                    onClick = { onOpenRecord(it.internetEntryGUID) }
                )
                // No divider after the last visit of a year section.
                if (index < count - 1) HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp))
            }
        }
    }
}
