/*
 * Shows the signed-in patient's tax certificates for one selected year, with a year picker, a
 * button to request a new certificate, and a link from each certificate to the document viewer.
 * All four view models are scoped to the hosting activity, so their state is shared with the other
 * screens that use the same activity. The active user is passed to model.setUser, and the chosen
 * year is passed to model.setYear. The loading flag, certificate list, year and year options come
 * back as collected state. While the screen is resumed, a broadcast receiver repeats setUser so
 * the list reloads after a request result or a finished file download.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextFieldNoPadding
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

@Composable
fun TaxationListPage(
    navigateToTaxationRequest: () -> Unit,
    navigateToDocViewer: () -> Unit,
) {
    // The activity serves as the ViewModelStoreOwner for every viewModel call below. The cast
    // fails if the host activity is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity

    // Because these instances belong to the activity, state written here, such as
    // requestModel.reset or docModel.openDocument, is still there when the navigation callbacks
    // show the next screen.
    val model: TaxationListViewModel = viewModel(context)
    val requestModel: TaxationRequestViewModel = viewModel(context)
    val userModel: UserDataViewModel = viewModel(context)
    val docModel: DocumentViewModel = viewModel(context)

    val currentUser by userModel.activeUser.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val taxation by model.taxation.collectAsState()
    val year by model.year.collectAsState()
    val availableYears by model.availableYears.collectAsState()

    // Local UI state for the year dropdown. It is not kept in any view model, so it resets when
    // this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }

    // обновление экрана при получении результата запроса и загрузке файла
    val updatesReceiver = remember {
        // The receiver is remembered so that the ON_PAUSE and ON_RESUME handlers unregister and
        // register the same object. A fresh instance on each recomposition would make
        // unregisterReceiver throw IllegalArgumentException. It reads activeUser.value when a
        // broadcast arrives rather than a captured value, so it reloads for the current user and
        // does nothing while there is no user.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                userModel.activeUser.value?.let { model.setUser(it) }
            }
        }
    }

    // This runs on first composition and again each time the active user changes. A null user
    // leaves the model untouched.
    LaunchedEffect(currentUser) {
        currentUser?.let { model.setUser(it) }
    }

    // This pairs with the ON_RESUME handler so the receiver is registered only while the screen is
    // resumed and is never unregistered twice.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        context.unregisterReceiver(updatesReceiver)
    }
    // Only these two actions wake the receiver. RECEIVER_NOT_EXPORTED means broadcasts from other
    // apps are not delivered.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val filter = IntentFilter()
        filter.addAction("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
        filter.addAction("ru.jalnezo.simedpatientcommon.FILE_LOADED")

        ContextCompat.registerReceiver(
            context,
            updatesReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    Column(modifier = Modifier.padding(bottom = 10.dp)) {
        PageHeader("Cправки для налоговой")
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp)
        ) {
            // The year field is read-only and its change callback does nothing. The year changes
            // only through a menu item, and tapping the field toggles the menu through
            // onExpandedChange.
            TextFieldNoPadding(
                year.toString(),
                {},
                Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .widthIn(max = 120.dp),
                readOnly = true,
                enabled = true,
                isExpanded = expanded,
                trailingIcon = {
                    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(top = 15.dp)) {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    }
                },
                label = { Text("Год") },
                textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.cropDropdown(availableYears)
            ) {
                // Each available year becomes one menu entry. A click closes the menu and passes
                // the year to the model, which then publishes its new list through the state
                // collected above.
                availableYears.forEach { item ->
                    DropdownMenuItem(
                        modifier = Modifier.background(Color.White),
                        text = { Text(text = item.toString(), fontWeight = FontWeight.Normal) },
                        onClick = { expanded = false; model.setYear(item) },
                    )
                }}}
        ListBorder()

        Box(contentAlignment = Alignment.TopStart) {
            // Only the first certificate's orderType picks the layout for the whole list. For
            // example, if taxation[0] is Order824, every entry is passed together to
            // TaxationItemOrder824, whatever the types of the others.
            if (taxation.isNotEmpty()) {
                when (taxation[0].orderType) {
                    // (824) справки выводятся одним списком
                    TaxationOrderType.Order824 ->
                        Column {
                            TaxationItemOrder824(taxation,
                                onClick = { cert ->
                                    cert.file?.let {
                                        // With no active user, the patient id falls back to 0.
                                        // Certificates whose file is null ignore the click and do
                                        // not navigate.
                                        docModel.openDocument(it, currentUser?.PatientId ?: 0)
                                        navigateToDocViewer()
                                    }
                                })
                            HorizontalDivider(color = colorResource(R.color.colorLine))
                        }

                    // остальные типы справок, по элементу списка на справку
                    else ->
                        LazyColumn {
                            // Items are keyed by guid so that rows keep their identity when a
                            // reload replaces the list. LazyColumn requires these keys to be
                            // unique.
                            items(
                                taxation.size,
                                key = { taxation[it].guid },
                            ) { itemIndex ->
                                TaxationListPageItem(
                                    taxation, itemIndex, docModel, currentUser, navigateToDocViewer
                                )
                            }
                        }
                }

            // нет справок
            } else {
                // The empty-list message waits until loading has finished, so during a load an
                // empty list shows only the indicator.
                if (!isLoading) {
                    SecondaryText(
                        "Нет справок за выбранный период",
                        modifier = Modifier
                            .fillMaxHeight(0.9f)
                            .fillMaxWidth()
                            .wrapContentSize(Alignment.Center)
                    )
                }}

            // индикатор загрузки
            if (isLoading)
                // The indicator comes after the list inside the same Box, so it is drawn on top of
                // whatever the list shows.
                FullScreenLoadingIndicator(true)
        }

        // The weighted spacer takes the leftover height of the Column and pushes the request
        // button to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // The shared request model is reset with the year currently selected here before
        // navigating, so the request screen starts from this year.
        PrimaryButton(
            "Оформить справку",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            onClick = {
                requestModel.reset(year)
                navigateToTaxationRequest()
            }
        )
    }
}
