/*
 * Builds the whole page as a single LazyColumn with four parts in order: a header item, a status
 * item, one row per service, and a back button item. The data comes from a DoctorServicesViewModel
 * scoped to the activity. StickLastToBottomArrangement keeps the back button at the bottom of the
 * screen when the list is shorter than the screen. Unlike ClinicDoctorsPage, the loading indicator
 * appears inline, so rows that are already loaded stay visible beneath it.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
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
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * The services of the speciality selected in DoctorServicesViewModel, searchable by name, with a
 * button to the doctors of the speciality. onWorkersClick gets the speciality id.
 */
@Composable
fun DoctorServicesPage(
    onWorkersClick: (Int) -> Unit,
    onServiceClick: (ServiceModel) -> Unit,
    navigateToMainPage: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    val servicesModel: DoctorServicesViewModel = viewModel(viewModelStoreOwner = activity)
    val doctor by servicesModel.selectedDoctor.collectAsState()
    val filter by servicesModel.filter.collectAsState()
    val services by servicesModel.filteredServices.collectAsState()
    val isLoading by servicesModel.isLoading.collectAsState()
    val error by servicesModel.error.collectAsState()
    // The arrangement is remembered so the same instance is reused across recompositions.
    val arrangement = remember { StickLastToBottomArrangement() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.colorBackgroundGray)),
        verticalArrangement = arrangement
    ) {
        item {
            Column(modifier = Modifier.background(Color.White)) {
                // The header is blank and the "Врачи" button is absent until the model has a
                // selected speciality.
                PageHeader(doctor?.name ?: "")
                doctor?.let { d ->
                    PrimaryButton(
                        "Врачи",
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
                        bordered = true,
                        onClick = { onWorkersClick(d.id) }
                    )
                }
                SearchField(filter, "Поиск услуги") { servicesModel.setFilter(it) }
                ListBorder()
            }
        }
        // This item is always present, even when it draws nothing, so the back button is always
        // the last item the arrangement moves down.
        item {
            Column(modifier = Modifier.background(Color.White)) {
                // No branch matches when services are loaded and shown, so the column is then
                // empty.
                when {
                    isLoading -> LoadingIndicator(Modifier.fillMaxWidth().padding(15.dp).align(Alignment.CenterHorizontally))
                    // The locally stored list stays shown when only the server request failed.
                    error != null && services.isEmpty() -> PrimaryTextError(
                        "Не удалось загрузить список услуг. Проверьте подключение к интернету.",
                        Modifier.fillMaxWidth().padding(15.dp),
                        textAlign = TextAlign.Center
                    )
                    services.isEmpty() -> PlaceholderText(
                        if (filter.isBlank()) "Нет услуг" else "Ничего не найдено",
                        Modifier.padding(15.dp)
                    )
                }
            }
        }
        // Keyed by service id, so ids must be unique among the filtered services.
        items(services, key = { it.id }) { service ->
            Column(modifier = Modifier.background(Color.White)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onServiceClick(service) }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(service.name, modifier = Modifier.weight(1f).padding(end = 10.dp), fontSize = 16.sp)
                    // Locale.US forces a dot as the decimal separator and no grouping. For
                    // example, a price of 1500.5 is shown as "1500.50 ₽".
                    Text("${String.format(Locale.US, "%.2f", service.price)} ₽", fontSize = 15.sp)
                }
                HorizontalDivider()
            }
        }
        // As the last item this is the one the arrangement may move. For example, with a viewport
        // of 1000 px, items totalling 600 px and this item 60 px tall, it is placed at 940 px.
        item {
            GoBackButton(navigateToMainPage)
        }
    }
}
