/*
 * Supplies three spinner styles built on the Material 3 circular progress indicator, each with a
 * transparent track so only the moving arc shows; the full-screen variant reuses the
 * primary-colored spinner at a larger size.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier.size(16.dp)
) {
    CircularProgressIndicator(
        modifier = modifier,
        color = colorResource(R.color.colorPrimary),
        strokeWidth = 3.dp,
        trackColor = Color.Transparent
    )
}

/**
 * Fills all available space and centers a 40 dp spinner; when shading is true, a half-transparent
 * white background dims whatever lies beneath.
 */
@Composable
fun FullScreenLoadingIndicator(
    shading: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (shading) Modifier.background(Color.White.copy(alpha = 0.5f))
                else Modifier
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally

    ) {
        LoadingIndicator(modifier = Modifier.size(40.dp))
    }
}
/**
 * Fixed 16 dp gray spinner with a thinner 2 dp stroke, independent of the color resources.
 */
@Composable
fun ButtonLoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = Color.Gray,
        strokeWidth = 2.dp,
        trackColor = Color.Transparent
    )
}
