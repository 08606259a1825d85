/*
 * Renders the first step of a reception booking flow, where the user picks a service kind.
 * ReceptionRecordStartPage reads state flows from a ReceptionRecordViewModel scoped to the hosting
 * activity. It shows either the general list or the worker-specific list. When the chosen list is
 * empty it shows a loading indicator, an error message or an empty-state text. Each row is drawn
 * by ServiceKindItem, and a tap stores the kind in the shared model before onNext is called.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.compose.LocalActivity
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.serviceKindIcons
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun ServiceKindItem(
    item: ServiceKind,
    onClick: (ServiceKind) -> Unit,
) {
    // The lookup is redone only when a different item is passed, and ids missing from
    // serviceKindIcons get the default drawable.
    val icon = remember(item) {
        serviceKindIcons[item.id] ?: R.drawable.ic_default_service_kind
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(item) }
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )

        Column {
            Text(
                text = item.name,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )

            Spacer(Modifier.height(5.dp))

            Text(
                text = item.description,
                color = colorResource(R.color.colorTextSecondary)
            )
        }
    }
}

@Composable
fun ReceptionRecordStartPage(
    onNext: () -> Unit,
) {
    // The cast throws if the current activity is not a ComponentActivity. Passing the activity to
    // viewModel shares one model across every page hosted by that activity.
    val context = LocalActivity.current as ComponentActivity
    val model: ReceptionRecordViewModel = viewModel(context)
    val serviceKinds by model.serviceKinds.collectAsState()
    val workerServiceKinds by model.workerServiceKinds.collectAsState()
    val isLoading by model.isServiceKindsLoading.collectAsState()
    val serviceKindsError by model.serviceKindsError.collectAsState()
    // The index is read once on first composition, so later changes in the model do not update the
    // header.
    val pageIndex = remember { model.getCurrentPageIndex() }
    // A positive workerId selects that worker's kinds, while zero or a negative value falls back
    // to the general list.
    val usedServiceKinds = if (model.predefinedValues.workerId > 0) {
        workerServiceKinds
    } else {
        serviceKinds
    }

    // The effect runs once each time the page enters composition. It skips loading when the
    // general list already has items, for example on returning to this page, and it checks only
    // the general list, even when the worker list is shown.
    LaunchedEffect(Unit) {
        if (serviceKinds.isEmpty()) {
            model.getServiceKinds()
        }
    }

    Column {
        RecordPageHeader(
            page = pageIndex,
            title = "Выбор категории приема",
            modifier = Modifier.padding(vertical = 16.dp),
            showGoBack = false,
        )

        Text(
            text = "Выберите категорию приема, на которую хотите записаться",
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.colorBlackText),
        )

        if (usedServiceKinds.isNotEmpty()) {
            HorizontalDivider()
            LazyColumn {
                // Keying by id keeps each row's remembered icon tied to its kind as the list
                // changes. LazyColumn throws if two items share an id.
                items(
                    usedServiceKinds,
                    key = { it.id }
                ) { serviceKind ->
                    ServiceKindItem(serviceKind) { kind ->
                        model.setServiceKind(kind)
                        // setServiceKind runs first, so the selection is already in the model when
                        // navigation starts.
                        onNext()
                    }
                }
            }
        } else {
            // For an empty list, loading takes precedence. The error is shown only once loading
            // has finished, and the empty text only when there is no error either.
            if (!isLoading) {
                if (serviceKindsError != null) {
                    // fillMaxSize followed by wrapContentSize centres the message in the space
                    // left below the header.
                    PrimaryTextError(
                        text = "Не удалось загрузить категории приема. " +
                            "Проверьте подключение к интернету. Ошибка: $serviceKindsError",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                    )
                } else {
                    Text(
                        text = "Нет доступных категорий приема",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    )
                }
            } else {
                FullScreenLoadingIndicator()
            }
        }
    }
}
