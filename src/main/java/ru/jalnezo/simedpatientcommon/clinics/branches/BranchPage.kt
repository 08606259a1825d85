/*
 * Shows one clinic branch as a scrolling page: optional promotions and an insurance banner at the
 * top, a record button, then the branch's name, contacts, hours, description and a small map
 * preview. BranchPage finds the branch by id in the default clinic that ClinicRepository
 * publishes, and it reads shared state from view models scoped to the hosting activity, so other
 * screens in that activity see the same instances. Navigation is left to the caller through
 * callbacks that each receive the branch id. The map preview relies on MapKit being started by a
 * DisposableEffect before its view is created.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

/**
 * Lays out a bold heading with the caller's content directly under it; used for each labelled
 * contact and info block of the branch.
 */
@Composable
private fun InfoItem(
    title: String,
    content: @Composable () -> Unit
) {

    Column {
        Text(
            title,
            fontWeight = FontWeight.Bold
        )
        content()
    }
}

/**
 * Whether this page is the app's only branch view (isSingleBranch) decides between a top
 * promotions and banner area and a bottom back button. The two optional slots are drawn before and
 * after the map preview.
 */
@Composable
fun BranchPage(
    branchId: Int = 0,
    showPromotions: Boolean,
    isSingleBranch: Boolean,
    branchAdditionalInfo: @Composable (() -> Unit)?,
    branchBottomInfo: @Composable (() -> Unit)?,
    onShowPromotion: () -> Unit,
    navigateToRecord: (Int) -> Unit,
    navigateToServicePage: (Int) -> Unit,
    navigateToWorkersPage: (Int) -> Unit,
    navigateToMapPage: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateBack:() -> Unit
) {
    // The cast is a precondition: the page must be hosted in a ComponentActivity, or this line
    // throws. The activity is also used as the store owner for every view model below.
    val activity = LocalActivity.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val recordModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)
    val promotionModel = viewModel<PromotionViewModel>(viewModelStoreOwner = activity)
    val dmsBannerModel = viewModel<BannersViewModel>(viewModelStoreOwner = activity)

    // Both values recompose the page whenever the repository emits a new clinic or loading flag.
    val clinic: MedOrganizationData? by ClinicRepository.getInstance(activity).defaultClinic.collectAsState()
    val loading by ClinicRepository.getInstance(activity).isLoading.collectAsState()

    val mainUser by  userModel.mainUser.collectAsState()
    val showDmsBanner by dmsBannerModel.showDMSBanner.collectAsState()
    // Read once per composition lifetime with no keys, so a changed setting is only picked up when
    // the page is composed afresh.
    val useMainScreen = remember {
        DataPathDefault.useMainScreen(activity)
    }


    // Recomputed only when the clinic changes. It is null while no clinic is loaded, when the
    // clinic has no branches or when no branch has this id; with the default id 0 it matches only
    // a branch whose id is 0.
    val branch: BranchDataModel? = remember(clinic) {
        clinic?.branches?.firstOrNull { it.branchId == branchId }
    }

    // Remembered without keys, so one listener object is kept across recompositions and added to
    // the map, holding the callback and branchId from the first composition. A single tap anywhere
    // on the preview opens the full map page, and long taps do nothing.
    val mapInputListener = remember() {
        object : InputListener {
            override fun onMapTap(map: Map, point: Point) {
                navigateToMapPage(branchId)
            }

            override fun onMapLongTap(map: Map, point: Point) {
            }
        }
    }

    // Makes the camera move and placemark in updateMapView run only once, even though the update
    // block runs again on later recompositions.
    var isMapInitialized by remember { mutableStateOf(false) }


    if(isSingleBranch) {
        //для одной клиники надо обновить состояние баннера, когда придет юзер
        LaunchedEffect(mainUser) {
            // A null user is skipped; the effect runs again when mainUser changes to a value.
            mainUser?.let {
                dmsBannerModel.updateBannerVisibility(it)
            }
        }
    }

    // MapKit is started once, on first composition, before the map view below calls its own
    // onStart, and stopped when the page leaves composition.
    DisposableEffect(Unit) {
        val mapKit = MapKitFactory.getInstance()
        mapKit.onStart()
        onDispose {
            mapKit.onStop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        Column(
            modifier = Modifier
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            // Promotions appear only for a single-branch page that is not using the main screen.
            // The clicked promotion is ignored, and any click just calls onShowPromotion.
            if (showPromotions && isSingleBranch && !useMainScreen) {
                val onPromotionClick = remember(onShowPromotion) {
                    { promotion: Promotion ->
                        onShowPromotion()
                    }
                }
                PromotionsList(onPromotionClick = onPromotionClick)
            }

            // Uses the same single-branch and main-screen conditions as the promotions, plus the
            // banner model's own visibility flag, and animates the banner in and out when any of
            // them changes.
            AnimatedVisibility(visible = showDmsBanner && isSingleBranch && !useMainScreen) {
                Column(
                    modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Makes the main user current before opening the insurance editor; while no
                    // main user is loaded, the click does nothing.
                    val onEditDMS: () -> Unit = remember(mainUser,userModel,navigateToEditDMS) {
                        {
                            mainUser?.let { user ->
                                userModel.setCurrentUser(user.PatientId)
                                navigateToEditDMS()
                            }
                        }
                    }

                    // Forwards the banner's hide flag to the model, always tagged as the DMS
                    // banner type.
                    val onHide = remember(dmsBannerModel) {
                        { hide: Boolean ->
                            dmsBannerModel.hideBanner(BannerType.DMS, hide)
                        }
                    }

                    DMSBanner(onEditDMS, onHide)
                }
            }

            // A record click clears any selected promotion, so the record flow does not start from
            // a promotion, then asks the user-selection model to pick a patient. The callback
            // passed to it resets the record model, gives it a fresh PredefinedValues carrying
            // only this branchId, and only then navigates with the same id.
            val onRecordClick = remember(
                promotionModel,
                selectUserModel,
                recordModel,
                branchId,
                navigateToRecord
            ) {
                {
                    promotionModel.setSelectedPromotion(null)

                    selectUserModel.showSelectUser() {
                        recordModel.init()
                        val values = ReceptionRecordViewModel.PredefinedValues()
                        values.branchId = branchId
                        recordModel.predefinedValues = values

                        navigateToRecord(branchId)
                    }
                }
            }
            DoRecordButton(
                onClick = onRecordClick
            )
            HorizontalDivider(thickness = Dp.Hairline, color = colorResource(R.color.colorLine))


            // With no matching branch, only the record button and a placeholder text are shown;
            // the info blocks and map are left out.
            if (branch != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        branch.name,
                        modifier = Modifier.padding(top = 5.dp),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Keyed on the callback and branchId so the lambda is rebuilt only when
                        // either changes, which keeps the button from getting a new onClick on
                        // every recomposition.
                        val onWorkersPageClick = remember(
                            navigateToWorkersPage,
                            branchId
                        ) {
                            {
                                navigateToWorkersPage(branchId)
                            }
                        }

                        SecondaryButton(
                            "Врачи",
                            modifier = Modifier.weight(1f),
                            iconId = TopLevelDestination.WORKERS.iconId,
                            onClick = onWorkersPageClick
                        )
                        Spacer(Modifier.width(30.dp))

                        val onServicePageClick = remember(navigateToServicePage, branchId) {
                            {
                                navigateToServicePage(branchId)
                            }
                        }

                        SecondaryButton(
                            "Услуги",
                            Modifier.weight(1f),
                            iconId = TopLevelDestination.SERVICES.iconId,
                            onClick = onServicePageClick
                        )
                    }

                    // Address sits inline with its label. Phones and email go through LinkifyText,
                    // capped at five lines each, while hours and description are plain text.
                    Row {
                        Text("Адрес:", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("${formatField(branch.address)}")
                    }

                    InfoItem("Телефоны:") {
                        LinkifyText(formatField(branch.phone), maxLines = 5)
                    }

                    InfoItem("Email:") {
                        LinkifyText(formatField(branch.email), maxLines = 5)
                    }

                    InfoItem("Часы работы:") {
                        Text(formatField(branch.working_period))
                    }

                    InfoItem("О клинике:") {
                        Text(formatField(branch.description))
                    }

                    // Caller-supplied content goes after the description and before the map.
                    branchAdditionalInfo?.let {
                        it()
                    }



                    // Builds the preview view. All four gesture kinds are turned off, so dragging
                    // over the map scrolls the page instead of the map and the view acts as a
                    // static picture. Taps still reach mapInputListener, which opens the map page.
                    val createMapView = remember() {
                        { context: Context ->
                            MapView(context).apply {
                                onStart()
                                val map = this.map
                                map.isScrollGesturesEnabled = false
                                map.isZoomGesturesEnabled = false
                                map.isRotateGesturesEnabled = false
                                map.isTiltGesturesEnabled = false
                                map.addInputListener(mapInputListener)
                            }
                        }
                    }

                    // Stops the view when Compose releases it, pairing with the onStart in the
                    // factory.
                    val clearMapView = remember() {
                        { mapMapView: MapView ->
                            mapMapView.onStop()
                        }
                    }


                    // On the first update, a branch whose latitude or longitude is exactly 0.0 is
                    // treated as having no location. For example, 55.7 and 0.0 leaves the map
                    // unmoved and without a pin. Otherwise the camera centres on the point at zoom
                    // 15 with no azimuth or tilt, and one pin drawn at 0.45 scale is added.
                    val updateMapView = remember(branch, activity) {
                        { mapMapView: MapView ->
                            if (!isMapInitialized) {
                                isMapInitialized = true
                                if (branch.latitude != 0.0 && branch.longitude != 0.0) {
                                    mapMapView.map.move(
                                        CameraPosition(Point(branch.latitude, branch.longitude), 15f, 0f, 0f)
                                    )
                                    mapMapView.map.mapObjects.addPlacemark(
                                        Point(branch.latitude, branch.longitude),
                                        ImageProvider.fromResource(
                                            activity, R.drawable.pin_for_map
                                        ),
                                        IconStyle().setScale(0.45f)
                                    )
                                }
                            }
                        }
                    }


                    // Fixed at 200 dp tall; factory, update and onRelease are the remembered
                    // lambdas above, so the view is not rebuilt on recomposition.
                    AndroidView(
                        factory = createMapView,
                        modifier = Modifier.height(200.dp),
                        onRelease = clearMapView,
                        update = updateMapView
                    )


                    branchBottomInfo?.let {
                        it()
                    }
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Нет данных")
                }
            }

            // Adds bottom padding to the white block on a single-branch page, which has no back
            // button below it.
            if (isSingleBranch) {
                Spacer(Modifier.height(10.dp))
            }
        }

        // Only a page reached from a list of branches gets a divider and a back button outside the
        // white block.
        if (!isSingleBranch) {
            HorizontalDivider()

            GoBackButton(onClick = navigateBack)
        }
    }

} ////BranchPage
