/*
 * Sets up the Compose UI of the main activity, the logo header for the navigation drawer and the
 * client card with the user's name. initUI installs the pinLock lambda from
 * ComposableSingletonsMainActivity, which passes mainScreen to PinLock as its content. MainScreen
 * in turn receives NavDrawerHeader as the drawer header and calls ClientCardView with a
 * UserDataModel that may be null.
 */
package ru.jalnezo.mercurymed

import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener

class MainActivity : MainIntentAndListener() {

    /**
     * Replaces the whole window content with PinLock, so the main screen is only reached as the
     * content that PinLock is given.
     */
    override fun initUI() {
        setContent(content = ComposableSingletonsMainActivity.pinLock)
    }
}

@Composable
internal fun NavDrawerHeader () {
    // The header height is fixed by nav_header_height, and the logo fills that box;
    // ContentScale.Fit keeps its aspect ratio, leaving empty bands if the shapes differ.
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.nav_header_height)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_text),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
internal fun ClientCardView (user: UserDataModel?) {
    // Box layers the name text over the card image, and the text is pinned to the bottom centre.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.client_card),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))),
            contentScale = ContentScale.FillWidth
        )

        // A null user shows an empty string, so the card still draws without a name.
        Text(
            user?.FIO() ?: "",
            modifier = Modifier
                .padding(horizontal = 5.dp, vertical = 15.dp)
                .align(Alignment.BottomCenter),
            color = colorResource(R.color.colorMainPageClientCardText),
            fontSize = 23.sp,
            textAlign = TextAlign.Center
        )
    }
}
