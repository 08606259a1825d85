/*
 * Lists the specialities held by a DoctorsViewModel scoped to the activity. Above the list sit a
 * header with the branch name and a search field that writes its text back to the model's filter.
 * The body shows exactly one of four states: loading, an error, an empty placeholder, or the list.
 * Each row shows the highlighted speciality name and its matching services, and a tap passes the
 * DoctorModel on. SearchField is also used by DoctorServicesPage.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * The specialities of a branch (0 = the whole clinic), searchable by speciality or service name.
 */
@Composable
fun ClinicDoctorsPage(
    clinicId: Int,
    branchId: Int,
    onDoctorClick: (DoctorModel) -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    // clinicId and branchId are used here only to look up the subtitle. The list itself is
    // whatever the shared model holds, and its filter persists between visits to this page.
    val doctorsModel: DoctorsViewModel = viewModel(viewModelStoreOwner = activity)
    val filter by doctorsModel.filter.collectAsState()
    val doctors by doctorsModel.filteredDoctors.collectAsState()
    val isLoading by doctorsModel.isLoading.collectAsState()
    val error by doctorsModel.error.collectAsState()
    // Keyed on the two ids, so the repository lookup runs once per pair. If the branch is not
    // found the name is null.
    val branchName = remember(clinicId, branchId) {
        ClinicRepository.getInstance(activity).getBranch(clinicId, branchId)?.name
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.colorBackgroundGray))) {
        Column(modifier = Modifier.background(Color.White)) {
            PageHeader("Услуги", subtitle = branchName)
            // Every keystroke and the clear button go through setFilter, and the model re-emits
            // filteredDoctors.
            SearchField(filter, "Поиск специальности или услуги") { doctorsModel.setFilter(it) }
            ListBorder()
        }
        when {
            // Loading takes precedence over every other state, including a list that is already
            // filled.
            isLoading -> FullScreenLoadingIndicator()
            // The locally stored list stays shown when only the server request failed.
            error != null && doctors.isEmpty() -> PrimaryTextError(
                "Не удалось загрузить список специальностей. Проверьте подключение к интернету.",
                Modifier.fillMaxSize().padding(15.dp).wrapContentSize(),
                textAlign = TextAlign.Center
            )
            // A whitespace-only filter such as "  " counts as blank, so the screen shows "Нет
            // специальностей" rather than "Ничего не найдено".
            doctors.isEmpty() -> PlaceholderText(
                if (filter.isBlank()) "Нет специальностей" else "Ничего не найдено",
                Modifier.fillMaxSize().wrapContentSize()
            )
            else -> LazyColumn(modifier = Modifier.background(Color.White)) {
                // Rows are keyed by speciality id, which must be unique in the list because a
                // duplicate key makes LazyColumn throw.
                items(doctors, key = { it.doctor.id }) { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDoctorClick(item.doctor) }
                            .padding(horizontal = 15.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight gives the text all the width the arrow does not need, which
                        // keeps the arrow at the end of the row.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(item.text, fontSize = 17.sp)
                            // Each matching service gets its own smaller line under the speciality
                            // name.
                            item.service.forEach {
                                Text(it, fontSize = 13.sp, color = colorResource(R.color.colorTextSecondary))
                            }
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * A one-line search field with a clear button while it holds text.
 */
@Composable
internal fun SearchField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // A clear button appears only while the field holds text, and pressing it sends "" through the
    // same onValueChange path as typing does.
    TextEdit(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
        placeholder = { PlaceholderText(placeholder) },
        trailingIcon = if (value.isEmpty()) null else {
            { IconButton(onClick = { onValueChange("") }) { Icon(Icons.Default.Close, contentDescription = "Очистить") } }
        }
    )
}
