/*
 * Shows a Yandex MapKit map with a pin for each branch of the default clinic, a bottom sheet with
 * the selected branch's details, and a button that moves the camera to the user's location. The
 * AndroidView stores its MapView in `mapView` only once, and the two effects keyed on `mapView`
 * then add the user location layer once permissions are granted and add the placemarks once the
 * clinic is loaded. Tapping a pin, or matching `mBranchId`, sets `selectedBranch` and
 * `selectedPoint`, which expands the sheet, and hiding the sheet clears both. The sheet buttons
 * pass `selectedPoint` to the Yandex Maps app through intents.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexIntentBuilder
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YandexMapPage(
    mBranchId: Int
) {
    // The non-null cast throws if the screen is not hosted in a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity

    // Stays null until the AndroidView update block first runs. Both map effects are keyed on it,
    // so they run again once it is set.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Guards the one-time setup in the AndroidView update block, which runs again on
    // recompositions.
    var isInitialized by remember { mutableStateOf(false) }

    // collectAsState recomposes on each new defaultClinic value, and the marker effect is keyed on
    // it.
    val clinic by ClinicRepository.getInstance(activity).defaultClinic.collectAsState()

    // Set to true only by a location button click that found a target, and cleared when the next
    // camera move finishes.
    var followUserLocation by remember { mutableStateOf(false) }
    // Holds a drawable id. It starts as the disabled icon and is changed only by the camera
    // listener.
    var userLocationIcon by remember { mutableIntStateOf(R.drawable.ic_location_disabled_black_24dp) }

    // Always set and cleared together with selectedBranch.
    var selectedPoint by remember { mutableStateOf<Point?>(null) }
    var selectedBranch by remember { mutableStateOf<BranchDataModel?>(null) }

    // These lists keep a reference to every placemark and tap listener added while the screen is
    // composed.
    val placemarks = remember { arrayListOf<PlacemarkMapObject>() }
    val listeners = remember { arrayListOf<MapObjectTapListener>() }

    // Created at most once, inside the permission effect below.
    var userLocationLayer by remember { mutableStateOf<UserLocationLayer?>(null) }

    // камера слушатель
    val cameraListener = remember {
        // The remembered lambda still sees current state because each delegated var reads its
        // State on access. Trace: a button click sets follow to true, unfinished events during the
        // animated move are ignored, and the finished event shows the my-location icon and clears
        // follow. A later user drag sends unfinished events with follow false, so the anchor is
        // reset and the searching icon is shown.
        CameraListener { _, _, _, finished ->
            if (finished) {
                if (followUserLocation) {
                    userLocationIcon = R.drawable.ic_my_location_black_24dp
                    followUserLocation = false
                }
            } else if (!followUserLocation) {
                userLocationLayer?.resetAnchor()
                userLocationIcon = R.drawable.ic_location_searching_black_24dp
            }
        }
    }

    // разрешения на геолокацию
    var permissionsGranted by remember { mutableStateOf(false) }

    // The flag is set only when every requested permission in the result map is granted.
    val permissionsRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { success ->
        if (success.all { it.value }) {
            permissionsGranted = true
        }
    }

    // Having either fine or coarse location already counts as granted. The dialog is launched only
    // when neither is held.
    val checkPermissions: () -> Unit = remember {
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsRequest.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } else {
                permissionsGranted = true
            }
        }
    }

    // Runs once when the screen enters composition and pairs MapKitFactory onStart with onStop on
    // disposal. The first permission check happens here.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()
        checkPermissions()
        onDispose {
            MapKitFactory.getInstance().onStop()
        }
    }

    // создаем слой местоположения, когда и разрешения есть, и окно карты уже готово
    LaunchedEffect(permissionsGranted, mapView) {
        // If mapView is still null, nothing is created and the effect runs again when mapView
        // arrives. The null check on the layer prevents a second layer. The camera listener is
        // added only together with the layer, so the icon never changes without permission. A
        // thrown exception leaves the layer null, and the location button then does nothing.
        if (permissionsGranted && userLocationLayer == null) {
            try {
                mapView?.let { mv ->
                    userLocationLayer = MapKitFactory.getInstance()
                        .createUserLocationLayer(mv.mapWindow)
                        .also { it.isVisible = true }
                    mv.map.addCameraListener(cameraListener)
                }
            } catch (_: Exception) {
                // ошибки создания слоя игнорируются
            }
        }
    }

    // рисуем маркеры, когда есть и клиника, и mapView
    LaunchedEffect(clinic, mapView) {
        // Each early return waits for the missing key, whose later change restarts the effect.
        val mv = mapView ?: return@LaunchedEffect
        val safeClinic = clinic ?: return@LaunchedEffect

        // A null branch list draws no pins.
        safeClinic.branches?.forEach { branch ->
            // пропускаем координаты 0/0, если такие встречаются
            if (branch.latitude == 0.0 && branch.longitude == 0.0) return@forEach

            // The latitude is passed first and the longitude second.
            val branchPoint = Point(branch.latitude, branch.longitude)
            // The branch coordinate, not the tap point, becomes the selected point. Returning true
            // marks the tap as handled.
            val listener = MapObjectTapListener { _, _ ->
                selectedPoint = branchPoint
                selectedBranch = branch
                true
            }
            // A scale of 0.5 draws the pin at half the drawable's size.
            val pm = mv.map.mapObjects.addPlacemark(
                branchPoint,
                ImageProvider.fromResource(activity, R.drawable.pin_for_map),
                IconStyle().setScale(0.5f)
            )
            pm.addTapListener(listener)
            placemarks += pm
            listeners += listener

            // On a match, the camera jumps without animation to zoom 15, and setting the selection
            // triggers the sheet effect. If several branches share the id, the last one processed
            // wins. If none matches, the camera stays where it is and the sheet stays hidden.
            if (branch.branchId == mBranchId) {
                // центрируем на нужной клинике
                mv.map.move(
                    CameraPosition(branchPoint, 15f, 0f, 0f)
                )
                // сразу выставим выбранную, чтобы открыть лист
                selectedBranch = branch
                selectedPoint = branchPoint
            }
        }
    }

    // confirmValueChange accepts every change but clears the selection whenever the sheet heads to
    // Hidden, for example after a swipe down. skipHiddenState = false is what allows the Hidden
    // state.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Hidden,
        confirmValueChange = { newValue ->
            if (newValue == SheetValue.Hidden) {
                selectedBranch = null
                selectedPoint = null
            }
            true
        },
        skipHiddenState = false
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)

    // когда выбрали филиал — развернуть шторку
    LaunchedEffect(selectedBranch) {
        // This reacts only to a change of the key. Because hiding the sheet nulls the selection,
        // tapping the same pin again after closing the sheet still expands it.
        if (selectedBranch != null) {
            sheetState.expand()
        }
    }

    // With a peek height of 0, the sheet is invisible whenever it is not expanded.
    BottomSheetScaffold(
        sheetContent = {
            // безопасно читаем property делегата
            val branch = selectedBranch
            if (branch != null) {
                // Nothing is drawn in the sheet while no branch is selected.
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(
                            start = 20.dp,
                            top = 0.dp,
                            end = 20.dp,
                            bottom = 20.dp
                        ),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(branch.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(formatField(branch.address))
                    Column {
                        Text(
                            "Часы работы:",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            formatField(branch.working_period)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The route goes to the selected point. For a tapped pin this is the
                        // branch coordinate.
                        PrimaryButtonSmall(
                            text = "Маршрут",
                            onClick = {
                                selectedPoint?.let { p ->
                                    // открываем маршрут
                                    activity.runOnUiThread {
                                        startYandexRoute(activity, p)
                                    }
                                }
                            }
                        )
                        PrimaryButtonSmall(
                            text = "Открыть в Яндекс Картах",
                            onClick = {
                                selectedPoint?.let { p ->
                                    activity.runOnUiThread {
                                        startYandexPoint(activity, p)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        },
        scaffoldState = scaffoldState,
        sheetPeekHeight = 0.dp,
        sheetContainerColor = Color.White,
        content = { innerPaddings ->
            var fabHeight by remember { mutableIntStateOf(0) }
            // Обертка с paddings от Scaffold
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPaddings)
            ) {
                // The factory only constructs the view. The update block runs on recompositions,
                // so the isInitialized check keeps onStart and the state assignment to the first
                // pass. onRelease pairs this onStart with onStop.
                AndroidView(
                    factory = { ctx ->
                        // НИЧЕГО тяжелого — только создаем
                        MapView(ctx)
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        if (!isInitialized) {
                            // сами запустим lifecycle карты
                            view.onStart()
                            // запрет перехвата жестов
                            view.requestDisallowInterceptTouchEvent(true)

                            // Assigning mapView here is what starts both map effects.
                            mapView = view
                            isInitialized = true
                        }
                    },
                    onRelease = { view ->
                        // освобождаем lifecycle
                        view.onStop()
                    }
                )

                // кнопка перехода к местоположению пользователя
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { size ->
                            fabHeight = size.height
                        }
                        .offset { IntOffset(0, sheetState.requireOffset().roundToInt() - fabHeight)}
                        .padding(24.dp)
                ) {
                    // The enclosing box is offset so that its bottom sits at the sheet's top edge
                    // and the button rises as the sheet expands. For example, with the sheet top
                    // at 1500 px and a box height of 200 px, the box starts at 1300 px.
                    // requireOffset throws if the sheet offset has not been computed yet.
                    FloatingActionButton(
                        onClick = {
                            if (permissionsGranted) {
                                // The target is read from the user location layer's camera
                                // position. With no layer or no target, the camera does not move
                                // and follow stays false. Otherwise there is a one-second smooth
                                // move to zoom 16, and follow is set to true so that the listener
                                // switches the icon when the move finishes.
                                userLocationLayer?.cameraPosition()?.target?.let { point ->
                                    mapView?.map?.move(
                                        CameraPosition(point, 16f, 0f, 0f),
                                        Animation(Animation.Type.SMOOTH, 1f),
                                        null
                                    )
                                    followUserLocation = true
                                }
                            } else {
                                // Without permission, a click repeats the check, which may open
                                // the system dialog again.
                                checkPermissions()
                            }
                        },
                        modifier = Modifier.align(Alignment.CenterEnd),
                        containerColor = Color.White,
                        contentColor = Color.Black
                    ) {
                        // The icon is redrawn whenever the camera listener changes
                        // userLocationIcon.
                        Icon(
                            painter = painterResource(userLocationIcon),
                            contentDescription = null
                        )
                    }
                }
            }
        }
    )
}

/**
 * If no installed app handles the route intent, startActivity throws ActivityNotFoundException and
 * a long toast says the Yandex Maps app is not installed. Any other exception propagates to the
 * caller.
 */
private fun startYandexRoute(activity: ComponentActivity, point: Point) {
    try {
        val intent = YandexIntentBuilder(point).getIntentRoute()
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            activity,
            "Приложение \"Яндекс.Карты\" не установлено",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * This follows the same pattern as startYandexRoute, but uses the point intent that opens the
 * location instead of a route.
 */
private fun startYandexPoint(activity: ComponentActivity, point: Point) {
    try {
        val intent = YandexIntentBuilder(point).getIntentPoint()
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            activity,
            "Приложение \"Яндекс.Карты\" не установлено",
            Toast.LENGTH_LONG
        ).show()
    }
}
