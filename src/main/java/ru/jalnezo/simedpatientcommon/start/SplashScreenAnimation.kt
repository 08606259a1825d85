/*
 * Plays the splash sequence: the two splash images are first measured unseen, then the logo
 * springs in from the left to the centre, pauses, and shrinks to 70% while sliding left as the
 * text grows in beside it, so both end centred as one group. Measured sizes flow from
 * MeasureLogoImages into remembered state, which keys the Animatables and the LaunchedEffect that
 * drives them. Nothing is drawn until both sizes are known. When the sequence ends, the caller is
 * notified and a status line with a spinner fades in at the bottom.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

// Measures the splash images without placing them and reports their sizes.
@Composable
fun MeasureLogoImages(onSizeMeasured: (logoSize: IntSize, textSize: IntSize) -> Unit) {
    // The lambda runs on each measure pass, so the callback fires again each time. The 0x0 layout
    // with an empty placement block means the measured images take no space and are never placed.
    SubcomposeLayout { _ ->
        val sizes = subcompose("logos") {
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = null,
            )
            Image(
                painter = painterResource(R.drawable.splash_text),
                contentDescription = null,
            )
        }.map {
            // Empty Constraints() are unbounded, so each image reports its full painter size in
            // pixels. Results follow composition order: index 0 is the logo and index 1 is the
            // text.
            val m = it.measure(Constraints())
            IntSize(m.width, m.height)
        }
        onSizeMeasured(sizes[0], sizes[1])
        layout(0, 0) {}
    }
}

@Composable
fun SplashScreenAnimation(
    isClinicsLoading: Boolean,
    onAnimationComplete: () -> Unit,
) {
    val density = LocalDensity.current

    var screenSize by remember { mutableStateOf(IntSize.Zero) }
    var logoSize by remember { mutableStateOf<IntSize?>(null) }
    var textSize by remember { mutableStateOf<IntSize?>(null) }
    var totalSize by remember { mutableStateOf(IntSize.Zero) }
    var showInfoText by remember { mutableStateOf(false) }

    // Sizes are in pixels. With a 200 px logo and 300 px text, totalSize.width is 200 * 0.7 + 300
    // + 50 = 490: the shrunk logo, the text and a 50 px gap. Writing an equal IntSize again leaves
    // the state unchanged, so the keyed remembers and the effect below do not restart.
    MeasureLogoImages { logo, text ->
        logoSize = logo
        textSize = text
        totalSize = IntSize(
            width = (logo.width * 0.7 + text.width + 50).roundToInt(),
            height = maxOf(logo.height, text.height)
        )
    }

    // Its value is read as dp by the offset below. It is recreated whenever logoSize changes,
    // starting at minus the logo width so the logo enters from the left.
    val logoPositionAnim = remember(logoSize) {
        Animatable(logoSize?.let { -it.width.toFloat() } ?: 0f)
    }
    val logoScaleAnim = remember { Animatable(1f) }
    val textScaleAnim = remember { Animatable(0f) }
    // Also keyed on screenSize, which stays Zero until the Box is positioned. Recreating it resets
    // the text to its centred x in dp.
    val textPositionAnim = remember(screenSize, textSize) {
        Animatable(with(density) { ((screenSize.width - (textSize?.width ?: 0)) / 2f).toDp().value })
    }

    // Returns until sizes exist; a new logoSize cancels and restarts the whole sequence. Each
    // target reads screenSize at the moment its step begins.
    LaunchedEffect(logoSize) {
        val logo = logoSize ?: return@LaunchedEffect

        logoPositionAnim.animateTo(
            targetValue = with(density) { ((screenSize.width - logo.width) / 2f).toDp().value },
            animationSpec = spring(
                dampingRatio = 0.75f,
                stiffness = 40f,
                visibilityThreshold = 2f,
            )
        )

        delay(750)

        // These three launched animations and the text slide below all last 1000 ms and run
        // together. Only the text slide is awaited, so the delay after it starts as the others
        // finish.
        launch {
            logoPositionAnim.animateTo(
                targetValue = with(density) { ((screenSize.width - totalSize.width) / 2f).toDp().value },
                animationSpec = tween(1000, easing = LinearEasing),
            )
        }

        launch { logoScaleAnim.animateTo(0.7f, tween(1000, easing = LinearEasing)) }
        launch { textScaleAnim.animateTo(1f, tween(1000, easing = LinearEasing)) }

        // Right-aligns the text within the group. With a 1080 px screen, a total width of 490 and
        // text of 300: the logo goes to (1080 - 490) / 2 = 295 and its 140 px scaled width ends at
        // 435. The text goes to (1080 + 490) / 2 - 300 = 485, leaving the 50 px gap.
        textPositionAnim.animateTo(
            targetValue = with(density) { ((screenSize.width + totalSize.width) / 2 - (textSize?.width ?: 0)).toDp().value },
            animationSpec = tween(1000, easing = LinearEasing),
        )

        delay(1500)
        showInfoText = true
        // The info text is made visible in the same step that the caller is told the animation
        // ended, but its fade-in waits a further 2000 ms.
        onAnimationComplete()
    }

    Box(
        modifier = Modifier
            .background(color = colorResource(R.color.colorSplashBackground))
            .fillMaxSize()
            .navigationBarsPadding()
            .onGloballyPositioned { screenSize = it.size },
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawing waits for both measured sizes. The text is composed first, so the logo draws
        // over it where they overlap. Each image is centred vertically by its unscaled height.
        logoSize?.let { logo ->
            textSize?.let { text ->
                Image(
                    painter = painterResource(R.drawable.splash_text),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(
                            x = textPositionAnim.value.dp,
                            y = with(density) { ((screenSize.height - text.height) / 2f).toDp() },
                        )
                        .scale(textScaleAnim.value)
                )
                // Order matters: both offsets sit outside the scale, and the scale shrinks the
                // logo towards its left edge.
                Image(
                    painter = painterResource(R.drawable.splash_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(
                            x = logoPositionAnim.value.dp,
                            y = with(density) { ((screenSize.height - logo.height) / 2f).toDp() },
                        )
                        .graphicsLayer {
                            scaleX = logoScaleAnim.value
                            scaleY = logoScaleAnim.value
                            // A left-edge origin keeps the logo's left side at the offset while it
                            // shrinks. Its visible width then becomes 0.7 of logo.width, as
                            // totalSize assumes.
                            transformOrigin = TransformOrigin(0f, 0.5f)
                        }
                )
            }
        }

        AnimatedVisibility(
            visible = showInfoText,
            enter = fadeIn(tween(250, delayMillis = 2000)),
            modifier = Modifier
                .padding(bottom = 15.dp)
                .align(Alignment.BottomCenter),
        ) {
            SplashScreenInfoText(isClinicsLoading)
        }
    }
}

@Composable
fun SplashScreenInfoText(isClinicsLoading: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A transparent track shows only the moving arc.
        CircularProgressIndicator(
            modifier = Modifier.size(10.dp),
            color = colorResource(R.color.colorTextSecondary),
            strokeWidth = 1.dp,
            trackColor = Color.Transparent,
        )
        Text(
            text = when {
                // Shows the data-loading message while clinics load; otherwise it shows the
                // sign-in message.
                isClinicsLoading -> "Идет загрузка данных ..."
                else -> "Производится вход в систему ..."
            },
            color = colorResource(R.color.colorTextSecondary),
        )
    }
}
