/*
 * Renders a patient's client card in Jetpack Compose, in one of two styles, with the name from the
 * user's FIO() centered in large dark text. DefaultClientCardView draws an elevated rounded card
 * with a diagonal gradient, the app logo and the name below it. ImageClientCardView instead lays
 * the name over a caller-supplied drawable. Neither keeps state, and a null user just shows an
 * empty name.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.gradientBackground

@Composable
fun DefaultClientCardView(user: UserDataModel?) {
    // The card's rounded corners come from the card's shape, and the outer padding keeps it off
    // the screen edges.
    ElevatedCard(
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier
            .padding(horizontal = 15.dp, vertical = 10.dp)
            .fillMaxWidth()
    ) {
        // Clipping to the same 10dp shape keeps the gradient inside the card's rounded corners
        // rather than painting square ones over them.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .gradientBackground(colors= listOf(
                    Color(0xFFFFE4A8),
                    Color(0xFFFFF7E5),
                ), angle = 135f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ContentScale.Inside only shrinks the logo to fit the 110dp height and never enlarges
            // it.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = androidx.compose.ui.Modifier
                    .padding(top = 20.dp, bottom = 15.dp)
                    .height(110.dp),
                contentScale = ContentScale.Inside
            )
            // With a null user the text is empty, but its 5dp padding still takes space.
            Text(
                modifier = Modifier.padding(5.dp),
                text = user?.FIO() ?: "",
                color = colorResource(id = R.color.colorBlackText),
                fontSize = 23.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun ImageClientCardView(user: UserDataModel?, backgroundImage: Int) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // FillWidth scales the image to the full width while keeping its aspect ratio, so the
        // card's height follows the picture.
        Image(
            painter = painterResource(backgroundImage),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // Declared after the image, so it is drawn on top, pinned to the bottom center.
        Text(
            modifier = Modifier
                .padding(horizontal = 5.dp, vertical = 15.dp)
                .align(Alignment.BottomCenter),
            text = user?.FIO() ?: "",
            color = colorResource(id = R.color.colorBlackText),
            fontSize = 23.sp,
            textAlign = TextAlign.Center
        )
    }
}
