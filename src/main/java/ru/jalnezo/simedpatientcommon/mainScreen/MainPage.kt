/*
 * Builds the scrollable home screen: a banner pager, optional promotions, a search bar, booking
 * buttons, client cards, upcoming receptions, two shortcut buttons and a branch pager. Every
 * navigation is handed back to the caller through the lambda parameters. The scroll offset is kept
 * in a saveable int, which a LaunchedEffect first replays into the ScrollState and then keeps
 * updated. A nullable reception record held in state decides whether the bottom sheet is shown:
 * NextReceptions sets it and dismissing the sheet clears it. The search bar reports its field's
 * window top, and scrollFieldIntoView uses that value to animate the column.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun MainPage(
    navigateTo: (TopLevelDestination) -> Unit,
    navigateToRecord: () -> Unit,
    navigateToMap: (Int) -> Unit,
    navigateToDoctorServices: (DoctorModel) -> Unit,
    navigateToService: (Int, Int) -> Unit,
    navigateToWorker: (Int, Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    showPromotions: Boolean,
    onShowPromotion: (Promotion) -> Unit,
    singleBranch: Int?,
) {
    // The cast throws if there is no current activity or it is not a ComponentActivity. Passing
    // the activity as the view model owner scopes both view models to the activity, so other
    // composables that ask the activity for the same classes get the same instances.
    val context = LocalActivity.current as ComponentActivity
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val userModel = viewModel<UserDataViewModel>(context)
    val receptionsModel = viewModel<ReceptionRecordsViewModel>(context)
    // Plain remember is used here, so an open sheet is not restored after a configuration change,
    // unlike the scroll offset below.
    var showReceptionRecord by remember {
        mutableStateOf<ReceptionRecord?>(null)
    }

    showReceptionRecord?.let { record ->
        ReceptionRecordBottomSheet(
            onDismiss = { showReceptionRecord = null },
            record = record,
            onNavigateToRecord = {
                receptionsModel.setInitialItemId(it.internetEntryGUID, needOpen = true)
                navigateTo(TopLevelDestination.RECEPTIONS)
            }
        )
    }

    var lastScrollValue by rememberSaveable {
        mutableIntStateOf(0)
    }
    val scrollState = rememberScrollState()

    // Keyed on Unit, this runs once each time the screen enters composition. For example, a saved
    // offset of 600 with a current value of 0 animates to 600, while a saved 0 skips straight to
    // collecting. The 25 ms delay lets the first layout pass happen before the scroll starts.
    LaunchedEffect(Unit) {
        // восстанавливаем сохранённую позицию прокрутки
        if (lastScrollValue > 0 && lastScrollValue != scrollState.value) {
            delay(25)
            scrollState.animateScrollTo(lastScrollValue)
        }
        // collect never returns, so this runs until the effect leaves composition. It must start
        // after the restore, or the initial offset of 0 would overwrite the saved value before it
        // is replayed.
        snapshotFlow { scrollState.value }
            .collect {
                lastScrollValue = it
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .background(color = colorResource(id = R.color.colorMainPageBackground))
            .padding(vertical = 15.dp)
    ) {
        BannersPager(
            navigateToEditDMS = navigateToEditDMS,
            navigateToEditIdentityDoc = navigateToEditIdentityDoc,
            navigateToTaxationRequest = { navigateTo(TopLevelDestination.TAXATION) },
            modifier = Modifier.padding(bottom = 15.dp)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showPromotions) {
                PromotionsList(onShowPromotion)
            }

            SearchBar(
                navigateToDoctorServices,
                navigateToService,
                navigateToWorker,
            ) { isEntered, top ->
                if (isEntered)
                    // Scrolling is launched only when the field is entered. scrollFieldIntoView
                    // suspends, so it needs the composition-bound scope rather than the click
                    // callback itself.
                    scope.launch {
                        scrollFieldIntoView(scrollState, top, density)
                    }
            }
            Text(
                "Записаться",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            ServiceRecordButtons(
                navigateToRecord = navigateToRecord,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
            )
            ClientCardPager({ model ->
                userModel.setActiveUser(model.PatientId)
                navigateTo(TopLevelDestination.BARCODE)
            })

            NextReceptions(
                onShowReceptionRecord = {
                    showReceptionRecord = it
                },
                modifier = Modifier.padding(horizontal = 15.dp)
            )

            Row(
                modifier = Modifier.padding(horizontal = 15.dp)
            ) {
                PrimaryButton(
                    text = stringResource(R.string.nav_workers),
                    modifier = Modifier.weight(1f),
                    icon = TopLevelDestination.WORKERS.iconId,
                ) {
                    navigateTo(TopLevelDestination.WORKERS)
                }
                Spacer(Modifier.width(15.dp))
                PrimaryButton(
                    text = stringResource(R.string.nav_services),
                    modifier = Modifier.weight(1f),
                    icon = TopLevelDestination.SERVICES.iconId,
                ) {
                    navigateTo(TopLevelDestination.SERVICES)
                }
            }

            BranchPager(navigateToMap, singleBranch)

            Spacer(Modifier.height(90.dp))
        }
    }
}

/**
 * Поднимает поле, верх которого (в координатах окна) равен top, под верхнюю панель, чтобы под ним
 * было видно результаты поиска.
 */
suspend fun scrollFieldIntoView(scrollState: ScrollState, top: Float, density: Density) {
    // The scroll amount is the field's top minus 80 dp in pixels. At density 2.5, 80 dp is 200 px,
    // so a field at top 700 scrolls by 500 and its top lands 200 px down the window. A field
    // already above that line gives a negative delta and scrolls back up. animateScrollBy stops at
    // the content bounds, so near the end the field may not reach the target position.
    scrollState.animateScrollBy(top - with(density) { 80.dp.toPx() })
}
