/*
 * Holds fixed composable pieces of the main screen as top-level lambda values: a drawer header, a
 * client card renderer, two Russian texts, an app bar title and a menu icon. As top-level vals,
 * each lambda is created once and then reused. Each one can be passed wherever a composable
 * parameter of the matching type is expected.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clientCard.DefaultClientCardView
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal val navDrawerHeader: @Composable (() -> Unit) = { DefaultNavDrawerHeader() }

/**
 * The nullable UserDataModel is passed to DefaultClientCardView as-is, with no null check here.
 */
internal val clientCardContent: @Composable ((UserDataModel?) -> Unit) = {
    userData ->
    DefaultClientCardView(userData)
}

/**
 * The RowScope receiver means this text can only be invoked inside a Row-scoped content slot. It
 * shows "Понятно" ("Understood").
 */
internal val okButtonText: @Composable (RowScope.() -> Unit) = { Text("Понятно") }

/**
 * Asks the patient to report in advance if their plans change and they cannot come to the
 * appointment.
 */
internal val plansChangedText: @Composable (() -> Unit) = { Text("Если у Вас изменятся планы и Вы не сможете подойти на прием, пожалуйста, сообщите нам об этом заранее любым удобным для Вас способом.") }

/**
 * Centers the logo and app name across the full width. The 1.dp offset moves the row down when
 * drawn without changing its measured size.
 */
internal val appBarTitle: @Composable (() -> Unit) = {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = 1.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription leaves the logo unlabeled for accessibility services.
        Image(
                painter = painterResource(R.drawable.logo_small),
                modifier = Modifier.size(32.dp),
                contentScale = ContentScale.Fit,
                contentDescription = null
        )
        // Sets the gap between logo and title from the default_padding dimension resource.
        Spacer(modifier = Modifier
                .width(dimensionResource(
                        R.dimen.default_padding
                )))
        Text(
                text = stringResource(R.string.app_bar_name),
                color = colorResource(
                        R.color.colorHeaderTitle
                ),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
        )
    }
}

internal val menuIcon: @Composable (() -> Unit) = {
    Icon(
            modifier = Modifier.size(32.dp),
            painter = painterResource(R.drawable.ic_menu),
            contentDescription = null
    )
}
