/*
 * Draws the navigation drawer header as a full-width column whose height comes from the
 * nav_header_height dimension, with a 90 dp logo at the top and then an optional title and
 * subtitle. Both flags default to true, so a caller passing nothing gets all three elements, and
 * each flag removes only its own text.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun DefaultNavDrawerHeader(
    showTitle: Boolean = true,
    showSubtitle: Boolean = true
) {
    // The 24 dp top padding is applied after the fixed height, so it is taken from inside that
    // height rather than added to it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.nav_header_height))
            .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // With a null contentDescription, accessibility services treat the logo as decorative and
        // skip it.
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(90.dp),
            contentScale = ContentScale.Fit
        )

        if (showTitle) {
            Text(
                text = stringResource(id = R.string.nav_header_title),
                modifier = Modifier.padding(top = 8.dp),
                color = colorResource(id = R.color.colorBlackText),
                textAlign = TextAlign.Center
            )
        }

        // The subtitle has no top padding of its own, so it sits right under the title, or right
        // under the logo when the title is hidden.
        if (showSubtitle) {
            Text(
                text = stringResource(id = R.string.nav_header_subtitle),
                color = colorResource(id = R.color.colorBlackText),
                textAlign = TextAlign.Center
            )
        }
    }
}
