/*
 * Shows a search field above a list of reception records and filters those records locally by the
 * typed term. The records, loading flag, error text and requested-document ids come from flows on
 * an activity-scoped EMRViewModel. The term is kept in saveable state, and a LaunchedEffect keyed
 * on the term and the records recomputes the filtered list. A Done, Init, Searching state machine
 * is advanced by typing, a 300 ms delay and the end of each refilter, and it decides whether the
 * trailing icon is a spinner or a clear button. EMRSearchItem draws each matching record and
 * receives the callbacks and the term.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * The three callbacks are not called here: the back callback goes to the back button, and the
 * other two are passed unchanged to every EMRSearchItem.
 */
@Composable
fun EMRSearchPage(
    onRequestMedicalData: (String) -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit,
    onNavigateBack: () -> Unit,

    ) {
    val activity = LocalActivity.current as ComponentActivity

    val keyboardController = LocalSoftwareKeyboardController.current

    val focusRequester = remember { FocusRequester() }

    // Passing the activity as the ViewModelStoreOwner gives the activity's instance, so this
    // screen shares the view model and its loaded records with any other composable in the same
    // activity that asks for it this way.
    val emrModel: EMRViewModel = viewModel(activity)

    val isLoading by emrModel.isLoading.collectAsState()

    val allRecords by emrModel.emrRecords.collectAsState()
    val error by emrModel.emrRecordsError.collectAsState()

    val medicalDocsRequestedIds by emrModel.medicalDocsRequestedIds.collectAsState()

    // rememberSaveable keeps the term across configuration changes, while isSearching and
    // filteredRecords use plain remember and are rebuilt; the filtering effect runs on first
    // composition and restores the list from the saved term.
    var filterTerm by rememberSaveable { mutableStateOf("") }

    var isSearching by remember { mutableStateOf(SearchState.Done) }

    // The list starts as null until the filtering effect first runs, so the first frame shows the
    // placeholder rather than an empty list.
    var filteredRecords by remember {
        mutableStateOf<List<ReceptionRecord>?>(null)
    }

    LaunchedEffect(Unit) {
        // Focus is requested only when no term was restored, so coming back with a saved term does
        // not move focus to the field.
        if (filterTerm.isEmpty()) focusRequester.requestFocus()
    }

    // Keyed on the term and the loaded records, so a change to either refilters the list.
    // Terms under 3 characters yield an empty list. Null records yield null. Both
    // show the placeholder. Matching ignores case.
    LaunchedEffect(filterTerm, allRecords) {
        // When medicalData is null, the safe call yields null and == true turns it into false, so
        // such a record can match only on doctorName or workerName.
        filteredRecords =
            if (filterTerm.length < 3) emptyList()
            else allRecords?.filter { rec ->
                rec.doctorName.contains(filterTerm, true) ||
                        rec.workerName.contains(filterTerm, true) ||
                        rec.medicalData?.any { data ->
                            data.title.contains(filterTerm, true)
                        } == true
            }

        // Done is set after every refilter, including short terms. This changes the key of the
        // delay effect below, which cancels a pending 300 ms wait.
        isSearching = SearchState.Done
    }

    LaunchedEffect(isSearching) {
        if (isSearching == SearchState.Init) {
            // The spinner appears only if isSearching is still Init after 300 ms; otherwise the
            // Done written by the filtering effect restarts this effect and the wait is dropped.
            delay(300)
            isSearching = SearchState.Searching
        }
    }

    Column {
        Row(
            modifier = Modifier.padding(start = 5.dp, end = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back button
            IconButton(
                onClick = onNavigateBack,
                content = ComposableSingletonsEMRSearchPage.backIcon
            )

            // search field
            TextEdit(
                value = filterTerm,
                onValueChange = {
                    filterTerm = it

                    if (it.length >= 3 && isSearching == SearchState.Done) {
                        // The move to Init happens only from Done, so typing more characters while
                        // in Init or Searching does not restart the 300 ms timer.
                        isSearching = SearchState.Init
                    }
                },
                modifier = Modifier.focusRequester(focusRequester),
                contentPadding = PaddingValues(10.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                placeholder = ComposableSingletonsEMRSearchPage.searchPlaceholder,
                trailingIcon = {

                    if (isSearching == SearchState.Searching)
                        LoadingIndicator(
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(16.dp),
                        )
                    else
                        IconButton(
                            onClick = {
                                filterTerm = ""
                                focusRequester.requestFocus()
                            },
                            content = ComposableSingletonsEMRSearchPage.clearIcon,
                            modifier = Modifier.size(24.dp)
                        )
                },
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            )
        }

        // Precedence is loading first, then a non-empty error, then the placeholder, and only then
        // the list, so records are hidden while a load is running.
        if (isLoading == true)
            FullScreenLoadingIndicator()
        else if (!error.isNullOrEmpty())
            PrimaryTextError(
                text = error ?: "Неизвестная ошибка",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
            )
        else if (filteredRecords.isNullOrEmpty())
            // Both null and empty filtered lists land here, which includes every term shorter than
            // 3 characters and an empty term after the clear button.
            PlaceholderText(
                text = "Записи не найдены",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
            )
        else filteredRecords?.let { records ->
            LazyColumn(
                contentPadding = PaddingValues(vertical = 10.dp),
            ) {
                // Keying items by internetEntryGUID keeps each item's state with its record as the
                // filter changes. The GUIDs must be unique within the filtered list, because
                // LazyColumn rejects duplicate keys.
                items(
                    records,
                    key = { it.internetEntryGUID },
                ) { record ->
                    EMRSearchItem(
                        record = record,
                        onRequestMedicalData = onRequestMedicalData,
                        onNavigateToRecord = onNavigateToRecord,
                        medicalDocsRequestedIds = medicalDocsRequestedIds,
                        filterTerm = filterTerm
                    )
                }
            }
        }
    }
}
