/*
 * Shows a card listing the active patient's upcoming receptions and keeps one loaded state per
 * patient in a map keyed by PatientId. NextReceptions first seeds an entry for every known user.
 * An effect keyed on the active user then fetches that user's receptions and stores either the
 * records or an error message. The card crossfades between a shimmer skeleton, shown while there
 * is no entry, and ReceptionsPager. ReceptionsPager shows an error, a skeleton, an empty-list text
 * or a swipeable page per record, and tapping a page hands that record to the caller.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.isActive
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

@Composable
fun NextReceptions(
    onShowReceptionRecord: (receptionRecord: ReceptionRecord) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both view models are scoped to the activity, not to this composable. Composables that
    // request them with the activity as owner get the same instances, so the users, the active
    // user and the reception loading are shared with them.
    val activity = LocalActivity.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val receptionModel = viewModel<ReceptionRecordsViewModel>(viewModelStoreOwner = activity)
    val users by userModel.users.collectAsState()
    val user by userModel.activeUser.collectAsState()
    // The map is remembered across recompositions and holds every patient's state at once.
    // Switching back to a patient whose records already loaded shows them without another request.
    // It is not saved across configuration changes.
    val data = remember {
        mutableStateMapOf<Int, UserState>()
    }

    // This reruns whenever the users list changes. It only adds keys that are missing, so states
    // already loaded are kept and are never removed. Nothing needs cleanup, hence the empty
    // onDispose.
    DisposableEffect(users) {
        for(u in users){
            if (!data.containsKey(u.PatientId)) {
                data[u.PatientId] = UserState()
            }
        }
        onDispose {}
    }

    // This restarts when the active user changes, and Compose cancels the previous run. A fetch
    // happens only when the patient has no entry or the entry is still marked loading. Once a
    // result is stored with isLoading false, later switches to that patient do not fetch again.
    LaunchedEffect(user){
        user?.let { u ->
            val userStates = data[u.PatientId]
            if(userStates == null || userStates.isLoading) {

                // This suspends until the request finishes. A null result is treated as a failed
                // load.
                val res = receptionModel.getUpcomingReceptions(u)

                // The write is skipped if the effect was cancelled while suspended, for example
                // because the active user changed during the request.
                if (isActive) {
                    data[u.PatientId] =
                        if (res == null) {
                            // A failure stores an empty list with a user-facing message. Because
                            // isLoading is false, the patient is not fetched again while this
                            // composable stays in composition.
                            UserState(
                                listOf(),
                                "Не удалось загрузить посещения. Попробуйте обновить страницу.",
                                false
                            )
                        } else {
                            UserState(
                                res,
                                null,
                                false
                            )
                        }
                }
            }
        }
    }

    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.colorWhite))
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Text(
                modifier = Modifier.padding(vertical = 5.dp),
                text = "Предстоящие посещения",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.colorBlackText),
            )

            HorizontalDivider(
                thickness = 1.dp,
                color = colorResource(R.color.colorBorder)
            )

            // With no active user, the key falls back to 0, which normally has no entry, so the
            // skeleton shows. Crossfade animates whenever the looked-up state object is replaced,
            // for example when a seeded entry becomes a loaded one.
            Crossfade(targetState = data[user?.PatientId ?: 0], label = "") { state ->

                if(state == null){

                    Column(
                        modifier = Modifier.heightIn(min = 85.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        NextReceptionsSkeleton()
                    }

                } else {

                    ReceptionsPager(
                        list = state.records,
                        error = state.error,
                        isLoading = state.isLoading,
                        onShowReceptionRecord = onShowReceptionRecord
                    )

                }

            }

        }
    }
}

/**
 * The date is split on single spaces. Only when there are exactly two parts are they joined with a
 * newline plus "в ", so "A B" becomes "A\nв B". Input with no space or more than one space is
 * returned unchanged.
 */
private fun String.toReceptionDate(): String {
    val parts = split(' ')
    return if(parts.size == 2){
        parts.joinToString(separator = "\nв ")
    } else {
        this
    }
}

@Composable
private fun ReceptionsPager(
    list: List<ReceptionRecord>,
    error: String?,
    isLoading: Boolean,
    onShowReceptionRecord: (receptionRecord: ReceptionRecord) -> Unit
){
    // The page count lambda reads list.size on demand, so the pager follows the current list
    // passed in on recomposition.
    val state = rememberPagerState(
        pageCount = {
            list.size
        })
    Box(
        modifier = Modifier.heightIn(min = 85.dp),
        contentAlignment = Alignment.Center
    ) {
        // Error takes priority over loading, loading over the empty text, and the empty text over
        // the pager.
        if(error != null){
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                text = error,
                textAlign = TextAlign.Center,
                color = colorResource(R.color.colorWarning)
            )
        } else if (isLoading){

            NextReceptionsSkeleton()

        } else {

            if(list.isEmpty()){
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    text = "Нет предстоящих посещений",
                    textAlign = TextAlign.Center,
                    color = colorResource(R.color.placeholderText)
                )
            } else {
                // Zero content padding makes each page span the full width, so exactly one
                // reception is visible at a time.
                HorizontalPager(
                    state = state,
                    contentPadding = PaddingValues(0.dp)
                ) { page ->

                    val r = list[page]
                    // The whole row is clickable, and the padding is applied after clickable, so
                    // the touch area includes the padded space.
                    Row(
                        modifier = Modifier
                            .clickable {
                                onShowReceptionRecord(r)
                            }
                            .padding(horizontal = 15.dp, vertical = 21.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Only this column is weighted, so the date text on the right is measured
                        // first and the names take the width that remains.
                        Column(
                            modifier = Modifier.weight(.9f)
                        ){

                            // The doctor text and the worker name are concatenated and kept to one
                            // line, ending in an ellipsis if too long.
                            Text(
                                text = r.doctorName + " " + r.workerFIO,
                                fontSize = 16.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )

                            Spacer(modifier = Modifier.height(5.dp))

                            Text(
                                text = r.branchName,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )

                        }

                        Spacer(modifier = Modifier.width(10.dp))

                        // The date is formatted by toReceptionDate, so it usually shows as two
                        // centred lines.
                        Text(
                            text = r.getDateString().toReceptionDate(),
                            color = colorResource(R.color.colorPrimary),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )

                    }

                }

                // The indicator is aligned to the bottom of the Box and overlays the pager rather
                // than taking its own row.
                PagerIndication(
                    pagerState = state,
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter)
                )

            }

        }

    }

}

/**
 * A fixed-height shimmer placeholder that roughly matches a reception row: two text bars on the
 * left and a block where the date goes.
 */
@Composable
private fun NextReceptionsSkeleton(
    modifier: Modifier = Modifier
){
    Row (
        modifier = modifier
            .height(80.dp)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){

        // The column is not weighted, so it is measured before the block. Each bar asks for 70% of
        // the width it is offered.
        Column {
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .fillMaxWidth(.7f)
                    .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                    .shimmerEffect()
            )

            Spacer(modifier = Modifier.height(5.dp))

            Box(
                modifier = Modifier
                    .height(24.dp)
                    .fillMaxWidth(.7f)
                    .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                    .shimmerEffect())
        }

        Spacer(modifier = Modifier.width(15.dp))

        // The weighted block fills the width left after the bars and the spacer, and fillMaxHeight
        // stretches it to the row's padded height.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(.3f)
                .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                .shimmerEffect()
        )

    }
}
