/*
 * Renders a horizontally swipeable strip of client cards, one per authorized user, and keeps the
 * pager's page and the view model's active user in step in both directions. ClientCardPager reads
 * the user list and active user from UserDataViewModel, scrolls the pager when the active user
 * changes, and sets the active user when the pager settles on a page. Each page seeds its card
 * data from a map keyed by PatientId, hands it to ClientCardDataLoader, and passes it to
 * ClientCard. ClientCard shows placeholders until the user and data exist, then chooses between
 * discount and bonus rows and a grouped barcode.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BonusExpireInfo
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BonusExpireInfoFormat
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.ColorUtils
import java.text.NumberFormat

/**
 * Groups the string into chunks of length characters joined by delimiter. The chunk count is the
 * ceiling of this.length / length, so "1234567890" with 4 gives (10 + 3) / 4 = 3 chunks and
 * returns "1234 5678 90". An empty string gives zero chunks and returns an empty string. length
 * must be positive, because zero makes the integer division throw ArithmeticException.
 */
private fun String.splitBy(length: Int, delimiter: String): String {
    val parts = ((this.length + length - 1) / length).let { List(it) { i -> this.substring(i * length, minOf((i + 1) * length, this.length)) } }
    return parts.joinToString(delimiter)
}

/**
 * Puts a label on the left and its value on the right, in the same bold card-text style.
 * SpaceBetween pushes them to opposite edges.
 */
@Composable
private fun InfoRow(name: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            color = colorResource(id = R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = value,
            color = colorResource(id = R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws one card of fixed height. A null user shows a shimmer bar in place of the name, and null
 * data shows two shimmer bars in place of the info rows, so the card keeps its layout while
 * loading.
 */
@Composable
private fun ClientCard(
    user: UserDataModel?,
    data: GetClientCardInfoResponse?,
    modifier: Modifier = Modifier,
    onUserSelect: () -> Unit,
    barcode: String?,
    ) {
    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
    ) {
        // The gradient runs from a lightened primary colour at the top to plain primary at the
        // bottom, and the lighten amount is read from a dimension resource's value. background
        // comes before padding, so the gradient fills the whole card. Content has to fit inside
        // the fixed 175dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            ColorUtils.lightenColor(
                                colorResource(id = R.color.colorPrimary),
                                value = dimensionResource(id = R.dimen.main_screen_client_card_pager_lighten_color).value
                            ),
                            colorResource(id = R.color.colorPrimary)
                        )
                    ),
                    shape = RoundedCornerShape(10.dp)
                )
                .height(175.dp)
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(0.9f) lets the name take the width the avatar leaves free, and long names
                // are cut to one ellipsized line.
                if (user != null) {
                    Text(
                        text = user.Name + " " + user.Surname,
                        modifier = Modifier.weight(0.9f),
                        color = colorResource(id = R.color.colorMainPageClientCardText),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Box(modifier = Modifier
                        .height(22.dp)
                        .fillMaxWidth(0.5f)
                        .clip(
                            RoundedCornerShape(dimensionResource(id = R.dimen.button_border_radius))
                        )
                        .shimmerEffect()
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                UserAvatar(
                    user = user,
                    onClick = onUserSelect
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // fillMaxHeight takes the space left under the header, and SpaceEvenly spreads the one
            // or two rows across it.
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
            ) {
                if (data == null) {
                    // Two bars, one for each of the two info rows (discount and bonus) the loaded
                    // card can show.
                    repeat(2) {
                        Box(modifier = Modifier
                            .height(30.dp)
                            .fillMaxWidth()
                            .clip(
                                RoundedCornerShape(dimensionResource(id = R.dimen.button_border_radius))
                            )
                            .shimmerEffect()
                        )
                    }
                } else {
                    // The discount row appears only for a positive discount.
                    // NumberFormat.getInstance uses the default locale, so 7.5 shows as "7,5%"
                    // where the decimal separator is a comma.
                    if (data.discount > 0)
                        InfoRow("Моя скидка", NumberFormat.getInstance().format(data.discount) + "%")
                    // The bonus row shows whenever useBonusPoints is true, even with zero points.
                    // The expiry block is added only for a non-null, non-empty list.
                    if (data.useBonusPoints) {
                        Column {
                            InfoRow("Мои бонусы", data.bonusPoints.toString())

                            if (!data.expireBonusPoints.isNullOrEmpty()) {
                                BonusExpireInfo(
                                    data = data.expireBonusPoints,
                                    format = BonusExpireInfoFormat.MainScreen,
                                    color = colorResource(id = R.color.colorMainPageClientCardText)
                                )
                            }
                        }
                    }
                    // The barcode is shown only when there is neither a discount nor bonus points to display
                    if (data.discount <= 0.0f && (!data.useBonusPoints || data.bonusPoints == 0) && barcode != null)
                        // The barcode is grouped in fours and set in a monospace font so the
                        // groups line up. With zero discount, useBonusPoints true and zero points,
                        // the "0" bonus row and the barcode both appear.
                        Text(
                            text = barcode.splitBy(4, " "),
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(id = R.color.colorMainPageClientCardText),
                            fontSize = 22.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                }
            }
        }
    }
}

/**
 * Both view models are obtained with the activity as owner, so they are shared with anything else
 * in the activity that does the same. The cast throws if there is no current activity or it is not
 * a ComponentActivity.
 */
@Composable
fun ClientCardPager(
    navigateToClientCard: (UserDataModel) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalActivity.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val userDataModel = viewModel<UserDataViewModel>(context)
    val selectUserModel = viewModel<SelectUserViewModel>(context)

    val users by userDataModel.users.collectAsState()
    val activeUser by userDataModel.activeUser.collectAsState()

    // Only authorized users get pages. rememberUpdatedState lets the long-running collector below
    // read the latest filtered list, not the one captured when it started.
    val processedUsers by rememberUpdatedState(users.filter { it.IsAuthorized })

    // An active user that is null or not in the list makes indexOfFirst return -1, which is
    // coerced to page 0. rememberPagerState applies this only on first composition.
    val initialPageIndex =
        processedUsers.indexOfFirst { it.PatientId == activeUser?.PatientId }.coerceAtLeast(0)
    // The page-count lambda reads processedUsers, so the pager's page count follows the list.
    val pagerState = rememberPagerState(initialPage = initialPageIndex) { processedUsers.size }

    // Survives recomposition but not leaving composition. Keys are PatientId values.
    val clientData = remember { mutableStateMapOf<Int, GetClientCardInfoResponse>() }

    // Restarts on each active-user change. It jumps without animation only when that user has a
    // page and the pager is not already on it. That check means a settle at 233 that sets the
    // active user does not cause another scroll.
    LaunchedEffect(activeUser) {
        activeUser?.let { user ->
            val i = processedUsers.indexOfFirst { v -> v.PatientId == user.PatientId }
            if (i >= 0) {
                if (pagerState.currentPage != i)
                    pagerState.scrollToPage(i)
            }
        }
    }

    // Runs once for as long as the pager is composed. settledPage changes only after a swipe or
    // scroll comes to rest, so pages passed mid-swipe never become active.
    LaunchedEffect(Unit) {
        snapshotFlow { pagerState.settledPage }
            .collect { page ->
                processedUsers.getOrNull(page)?.let {
                    userDataModel.setActiveUser(it.PatientId)
                }
            }
    }

    Box {
        HorizontalPager(state = pagerState,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 15.dp),
            pageSpacing = 15.dp
        ) { page ->
            val user = processedUsers[page]
            // Keyed on PatientId, so the state is rebuilt if this page index shows a different
            // user. It starts from that user's cached entry, or null (placeholders) when there is
            // none.
            val userData = remember(user.PatientId) { mutableStateOf(clientData[user.PatientId]) }
            // The request runs when the page enters composition without data. Failures are
            // ignored, so the shimmer stays.
            LaunchedEffect(page, user.PatientId, block = ClientCardDataLoader(userDataModel, user, userData, clientData))
            // Read on every recomposition of the page. A null result means no barcode is drawn.
            val barcode = userDataModel.getUserBarcode(user.PatientId)

            // A tap on the card opens this page's user. A tap on the avatar opens the user picker,
            // and the patient picked there is scrolled to only if it has a page. The settled page
            // then makes that patient active through the collector at 233.
            ClientCard(
                user,
                userData.value,
                Modifier.clickable { navigateToClientCard(user) },
                onUserSelect = {
                    selectUserModel.showSelectUser { patientId ->
                        val index = processedUsers.indexOfFirst { it.PatientId == patientId }
                        if (index >= 0) {
                            // scrollToPage suspends and this callback runs outside composition, so
                            // it uses the scope remembered above.
                            coroutineScope.launch {
                                pagerState.scrollToPage(index)
                            }
                        }
                    }
                },
                barcode
            )
        }

        // The indicator is drawn only when there is more than one page. It sits over the bottom
        // centre of the pager inside the Box. Its selected colour uses a fixed 0.3 lightening
        // rather than the card's dimension resource.
        if (processedUsers.size > 1) {
            PagerIndication(
                pagerState, Modifier
                    .padding(bottom = 4.dp)
                    .align(
                        Alignment.BottomCenter
                    ),
                color = colorResource(id = R.color.colorMainPageClientCardPagerBackground),
                selectedColor = ColorUtils.lightenColor(
                    colorResource(id = R.color.colorPrimary),
                    value = 0.3f
                )
            )
        }
    }
}
