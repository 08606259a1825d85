/*
 * Shows a horizontally paged strip of reminder banners for taxation, DMS and identity documents,
 * and animates the whole strip in and out. BannersViewModel holds the show flags and recomputes
 * them from the main user held in UserDataViewModel. A LaunchedEffect rebuilds the list of page
 * lambdas whenever a flag or the shared minimum height changes, and the pager renders that list.
 * Closing a banner goes through hideBanner, which either scrolls to another page and then hides
 * the banner, or collapses the whole strip first when only one banner is left.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.TaxationBanner
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

@Composable
fun BannersPager(
    navigateToEditDMS: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    navigateToTaxationRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The activity acts as the ViewModelStoreOwner, so both view models below are shared with any
    // other code that requests them from the same activity.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val localDensity = LocalDensity.current
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val bannersViewModel = viewModel<BannersViewModel>(viewModelStoreOwner = context)
    val mainUser by userDataViewModel.mainUser.collectAsState()
    val showDMSBanner by bannersViewModel.showDMSBanner.collectAsState()
    val showIDBanner by bannersViewModel.showIDBanner.collectAsState()
    val showTaxBanner by bannersViewModel.showTaxBanner.collectAsState()
    // Each entry draws one page and receives its own page index, so its close handler knows which
    // page it sits on. The pager's page count reads this state, so the pager follows every
    // rebuild.
    var bannersList by remember { mutableStateOf(listOf<@Composable (page: Int) -> Unit>()) }
    val pagerState = rememberPagerState(pageCount = {
        bannersList.size
    })
    // This is computed only once, at first composition, because remember has no keys. Afterwards
    // it is set to true only by the LaunchedEffect and to false only by hideBanner.
    var isVisible by remember {
        mutableStateOf(
            showDMSBanner || showIDBanner || showTaxBanner
        )
    }
    // Holds the page index to jump back to after a banner that is not the last page is removed and
    // the list is rebuilt.
    var scrollToIndex by remember { mutableStateOf<Int?>(null) }
    // Holds the tallest banner height measured so far. It is fed back as each banner's minimum
    // height, so all pages share one height, and it never decreases.
    var maxHeightBanner by remember { mutableStateOf(0.dp) }

    // The lambda reads bannersList through delegated state, so each call sees the current list
    // rather than the one present when it was remembered.
    val hideBanner = remember(scope, pagerState, bannersViewModel) {
        { page: Int, bannerType:BannerType, closeAllBanners: Boolean ->
            if (bannersList.size > 1) {
                scope.launch {
                    // Example with three banners where page 0 is closed: scrollToIndex becomes 0,
                    // the pager animates to page 1, and then the banner is hidden. The rebuilt
                    // list has two entries, and the effect jumps to page 0, which now holds the
                    // banner that was just shown. Closing page 2 of 3 instead animates to (2+1)%3
                    // = 0 and needs no jump.
                    if (page < bannersList.size - 1) {
                        scrollToIndex = page
                    }
                    // animateScrollToPage suspends until the scroll finishes, so the view model
                    // hides the banner only after the new page is on screen.
                    pagerState.animateScrollToPage((page + 1) % bannersList.size)
                    bannersViewModel.hideBanner(bannerType, closeAllBanners)
                }
            } else {
                // With one banner, the strip collapses first. The 500 ms wait matches the exit
                // tween, so the banner's content stays in place until the shrink animation ends.
                isVisible = false
                scope.launch {
                    delay(500)
                    bannersViewModel.hideBanner(bannerType, closeAllBanners)
                }
            }
        }
    }

    // Recomputes the banner flags each time the main user changes. A null user leaves the current
    // flags untouched.
    DisposableEffect(mainUser){
        mainUser?.let {
            bannersViewModel.updateBannerVisibility(it)
        }
        onDispose { }
    }

    // maxHeightBanner is a key so that the rebuilt lambdas capture the new minimum height.
    LaunchedEffect(
        showDMSBanner,
        showIDBanner,
        showTaxBanner,
        maxHeightBanner
    ) {
        // The order of the add calls fixes the page order: taxation first, then DMS, then identity
        // document.
        bannersList = buildList<@Composable (page: Int) -> Unit> {
            if (showTaxBanner) {
                add { page ->
                    TaxationBanner(
                        onNavigateToTaxationRequest = {
                            mainUser?.let { user ->
                                userDataViewModel.setActiveUser(user.PatientId)
                            }
                            navigateToTaxationRequest()
                        },
                        onClose = { allBanners ->
                            hideBanner(page, BannerType.Taxation, allBanners)
                        },
                        modifier = Modifier
                            .heightIn(min = maxHeightBanner)
                            .onSizeChanged { size ->
                                with(localDensity) {
                                    // toDp converts the value to dp despite the Px name. Storing
                                    // only larger values lets the shared height ratchet upward to
                                    // the tallest banner.
                                    val currentHeightPx = size.height.toDp()
                                    if (currentHeightPx > maxHeightBanner) maxHeightBanner =
                                        currentHeightPx
                                }

                            }
                    )
                }
            }
            if (showDMSBanner) {
                add { page ->
                    DMSBanner(
                        onNavigateToEditDMS = {
                            mainUser?.let { user ->
                                userDataViewModel.setActiveUser(user.PatientId)
                            }
                            navigateToEditDMS()
                        },
                        onClose = { fillForAllUsers ->
                            hideBanner(page, BannerType.DMS, fillForAllUsers)
                        },
                        modifier = Modifier
                            .heightIn(min = maxHeightBanner)
                            .onSizeChanged { size ->
                                with(localDensity) {
                                    val currentHeightPx = size.height.toDp()
                                    if (currentHeightPx > maxHeightBanner) maxHeightBanner =
                                        currentHeightPx
                                }

                            }
                    )
                }
            }
            if (showIDBanner) {
                add { page ->
                    IdentityDocumentBanner(
                        onNavigateToEditIdentityDoc = {
                            mainUser?.let { user ->
                                userDataViewModel.setActiveUser(user.PatientId)
                            }
                            navigateToEditIdentityDoc()
                        },
                        onClose = { fillForAllUsers ->
                            hideBanner(page, BannerType.IdentityDoc, fillForAllUsers)
                        },
                        modifier = Modifier
                            .heightIn(min = maxHeightBanner)
                            .onSizeChanged { size ->
                                with(localDensity) {
                                    val currentHeightPx = size.height.toDp()
                                    if (currentHeightPx > maxHeightBanner) maxHeightBanner =
                                        currentHeightPx
                                }

                            },
                        closable = true
                    )
                }
            }
        }.toImmutableList()
        // An empty list does not switch the strip off here. Only hideBanner hides it.
        if (bannersList.isNotEmpty()) {
            isVisible = true
        }
        //Если есть баннер с прокруткой
        scrollToIndex?.let { bannerIndex ->
            pagerState.scrollToPage(bannerIndex)
            // Resetting to null keeps later rebuilds, such as one caused by a height change, from
            // jumping again. scrollToPage moves without animation, so the page swap behind the
            // removed banner is not visible.
            scrollToIndex = null
        }
    }

    // The 500 ms duration matches the delay in hideBanner's single-banner branch.
    val enterTransition = expandVertically(
        animationSpec = tween(500)
    )
    val exitTransition = shrinkVertically(
        animationSpec = tween(500)
    )

    AnimatedVisibility(
        visible = isVisible,
        enter = enterTransition,
        exit = exitTransition
    ) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            HorizontalPager(
                state = pagerState,
                contentPadding = PaddingValues(horizontal = 15.dp),
                beyondViewportPageCount = (bannersList.size - 1).coerceAtLeast(0),
                pageSpacing = 15.dp
            ) { page ->
                bannersList[page](page)
            }

            // The page indicator appears only when there is more than one page. It is drawn over
            // the bottom centre of the pager inside the Box.
            if (bannersList.size > 1) {
                val indicatorModifier =
                    Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter)
                PagerIndication(
                    pagerState = pagerState,
                    modifier = indicatorModifier,
                    color = colorResource(id = R.color.colorMainPageClientCardPagerBackground),
                    selectedColor = ColorUtils.lightenColor(
                        colorResource(id = R.color.colorPrimary),
                        value = 0.3f
                    )
                )
            }
        }
    }
}
