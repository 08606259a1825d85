/*
 * Shows the selected service for the selected doctor as a scrollable page: a white block with the
 * doctor's name as header, then the service's name, optional code, a booking button, its price and
 * optional description, followed by a back button. Both selections come from a view model scoped
 * to the hosting activity, so they are shared with any other composable that obtains it the same
 * way. If no service is selected, only the header and the back button appear.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText

@Composable
fun ServicePage(
    onNavigateBack: () -> Unit,
    onRecord: () -> Unit
) {
    // Passing the activity as the owner shares one view model instance across the activity; the
    // cast requires the page to be hosted in a ComponentActivity.
    val vm: DoctorServicesViewModel = viewModel(LocalActivity.current as ComponentActivity)

    // Delegated state properties cannot be smart-cast after a null check, which is why the reads
    // below use !!.
    val selectedDoctor: DoctorModel? by vm.selectedDoctor.collectAsState()
    val selectedService: ServiceModel? by vm.selectedService.collectAsState()

    val listModifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.colorBackgroundGray))

    // Remembered so the same arrangement instance is reused across recompositions.
    val arrangement = remember { StickLastToBottomArrangement() }
    LazyColumn(modifier = listModifier, verticalArrangement = arrangement) {
        item {
            Column(
                modifier = Modifier.background(Color.White)
            ) {
                // With no selected doctor the header shows an empty title.
                PageHeader(
                    text = selectedDoctor?.name ?: ""
                )

                if (selectedService != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 15.dp,
                                vertical = 20.dp
                            )
                    ) {
                        PrimaryBoldText(selectedService!!.name)
                        // Both the code and its 5 dp spacer are skipped when the code is null or
                        // empty.
                        if (!selectedService!!.code.isNullOrEmpty()) {
                            Spacer(Modifier.height(5.dp))
                            Text(
                                selectedService!!.code!!,
                                fontSize = 12.sp,
                                color = colorResource(R.color.colorTextSecondary)
                            )
                        }
                        PrimaryButton("Записаться на приём", modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 20.dp), onClick = onRecord)
                        // Locale.US fixes the decimal separator as a dot, so a price of 1500.5
                        // renders as "Стоимость: 1500.50 ₽".
                        PrimaryBoldText(
                            "Стоимость: ${String.format(Locale.US, "%.2f", selectedService!!.price)} ₽",
                            Modifier.align(Alignment.CenterHorizontally)
                        )
                        if (!selectedService!!.description.isNullOrEmpty()) {
                            Spacer(Modifier.height(20.dp))
                            // A stored two-character backslash-n sequence becomes a real line
                            // break, so the text "a\nb" shows on two lines.
                            Text(
                                selectedService!!.description!!.replace("\\n", "\n")
                            )
                        }
                    }
                }
            }
        }

        // A separate list item, so the back button is shown even when no service is selected.
        item {
            GoBackButton(onNavigateBack)
        }
    }
}
