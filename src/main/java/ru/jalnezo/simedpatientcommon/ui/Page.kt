/*
 * Shared page building blocks. Page is a full-size white column, AppLogo draws the logo image at a
 * fixed width, and BottomSheetPadding closes a bottom sheet with a gap above the navigation bar.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Full-size white page column with the standard 15 dp side padding and an optional H1 title.
 * Null arguments mean the defaults.
 */
@Composable
fun Page(
    modifier: Modifier? = null,
    verticalArrangement: Arrangement.Vertical? = null,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Order matters here. The caller's modifier comes after the fill and the white background, so
    // any padding it adds insets the content but not the background. The 15 dp side padding comes
    // last, inside whatever the caller adds.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorWhite))
            .then(modifier ?: Modifier)
            .padding(horizontal = 15.dp),
        verticalArrangement = verticalArrangement ?: Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is the column's first child, so it follows verticalArrangement like any other
        // child.
        if (title != null) TextH1(title)
        content()
    }
}

/**
 * The logo is 170 dp wide, and FillWidth lets its height follow the image's aspect ratio. It is
 * decorative, so it has no content description.
 */
@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = null,
        modifier = modifier.width(170.dp),
        contentScale = ContentScale.FillWidth
    )
}

/**
 * Bottom gap of a bottom sheet, above the navigation bar.
 */
@Composable
fun BottomSheetPadding() {
    // The spacer's height is the navigation bar inset plus 15 dp.
    Spacer(
        Modifier
            .navigationBarsPadding()
            .height(15.dp)
    )
}
