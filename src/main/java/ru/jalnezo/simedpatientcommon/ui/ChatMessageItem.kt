/*
 * Renders one chat message as a bubble, laid out by its source: clinic messages on the left beside
 * the logo, patient messages on the right beside a text avatar. Both layouts share MessageContent,
 * which shows either the text or an image and ends with a footer holding the timestamp and an
 * optional read icon. Images come from a ChatMessageImageLoader: a cached bitmap is shown at once,
 * and a suspend load runs in the background and replaces it. Clinic messages that are still unread
 * report their id through onMessageRead once per message id.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * Parses the raw value with DateTimeHelper, moves it to the default time zone, then joins time and
 * shortDottedDate with one space. The time zone is set after parsing and before either field is
 * read.
 */
private fun getDateTimeString(dateTime: String): String {
    var res = DateTimeHelper()
    res.Parce(dateTime)
    res.SetDefaultTimeZone()
    return res.time + " " + res.shortDottedDate
}

@Composable
private fun MessageContent(
    msg: ChatMessage,
    textColor: Color,
    dateColor: Color,
    showRead: Boolean = true,
    imageLoader: ChatMessageImageLoader?
) {
    // The cached bitmap is taken first, so the spinner starts only when the loader has nothing
    // cached. Both values are remembered per message id, so they survive recomposition.
    var image: ImageBitmap? by remember(msg.messageId) { mutableStateOf(imageLoader?.getImage(msg.messageId)) }
    // Starts true only when the loader returned no cached bitmap. With a cached image there is no
    // spinner.
    var isImageLoading: Boolean by remember(msg.messageId) { mutableStateOf(image == null) }

    // Keyed on the message id, so this runs each time the item enters composition and restarts
    // when the message id changes. It also calls loadImage when a cached bitmap was already shown.
    LaunchedEffect(msg.messageId) {
        // Only image messages are loaded. Text messages never touch the loader.
        if (imageLoader != null && msg.contentType == MessageContentType.Image) {
            // The result replaces any cached bitmap. A null result (failed load) leaves image null
            // with loading false, so the no-photo placeholder is drawn.
            image = imageLoader.loadImage(msg.messageId)
            isImageLoading = false
        }
    }

    Column() {
        when (msg.contentType) {
            MessageContentType.Text -> Text(msg.message, color = textColor)
            MessageContentType.Image -> {
                // Three outcomes: a bitmap is drawn at full width; with no bitmap, a spinner shows
                // while loading; once loading ends with nothing, the placeholder is shown.
                image?.let {
                    Image(
                        it, contentDescription = null,
                        contentScale = ContentScale.FillWidth
                    )
                } ?: run {
                    if (isImageLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.CenterHorizontally).size(40.dp),
                            color = textColor,
                            strokeWidth = 3.dp,
                            trackColor = Color.Transparent
                        )
                    } else {
                        Image(
                            painterResource(R.drawable.ic_no_photo), contentDescription = null,
                            contentScale = ContentScale.FillWidth
                        )
                    }
                }
            }
        }


        // The footer is pushed to the end edge, so the date and icon sit bottom-right inside the
        // bubble.
        Row(
            modifier = Modifier.padding(top = 5.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without a dateTime the footer holds only the read icon, or nothing at all.
            msg.dateTime?.let {
                Text(
                    getDateTimeString(it),
                    color = dateColor,
                    fontSize = 10.sp
                )
            }

            // The read or unread icon follows msg.readed. Patient bubbles always show it through
            // the default true. Clinic bubbles show it only when a read callback is supplied.
            if (showRead) {
                Spacer(modifier = Modifier.width(5.dp))
                Icon(
                    painterResource(if (msg.readed) R.drawable.ic_read else R.drawable.ic_unread),
                    contentDescription = null,
                    modifier = Modifier.size(8.dp),
                    tint = dateColor
                )
            }
        }
    }


}


@Composable
fun ClinicMessage(
    msg: ChatMessage,
    modifier: Modifier,
    imageLoader: ChatMessageImageLoader?,
    onMessageRead: ((Long) -> Unit)?
) {
    // Runs when the item enters composition and again when the message id changes. It fires only
    // for unread clinic messages, so already-read items never call back.
    LaunchedEffect(msg.messageId) {
        if (!msg.readed && msg.source == MessageSource.Clinic) {
            onMessageRead?.invoke(msg.messageId)
        }
    }
    // The fixed 70 dp end padding keeps clinic bubbles off the right side. The caller's modifier
    // is chained after the full-width and padding steps, so it acts inside that space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 44 dp logo is clipped to a circle with a 1 dp outline, which matches the size of the
        // patient avatar.
        Image(
            painterResource(R.drawable.logo_small), contentDescription = null,
            modifier = Modifier
                .size(44.dp)
                .border(1.dp, colorResource(R.color.colorLine), CircleShape)
                .clip(CircleShape),
            contentScale = ContentScale.Fit
        )
        // The sharp 3 dp top-start corner faces the logo. Without a weight, the bubble wraps its
        // content up to the width left after the padding.
        Column(
            Modifier.background(
                colorResource(R.color.colorClinicMessage),
                shape = RoundedCornerShape(
                    topEnd = 10.dp,
                    bottomEnd = 10.dp,
                    bottomStart = 10.dp,
                    topStart = 3.dp
                )

            )
                .padding(8.dp)
        ) {
            MessageContent(
                msg,
                textColor = colorResource(R.color.colorClinicMessageText),
                dateColor = colorResource(R.color.colorClinicMessageDateTimeText),
                showRead = onMessageRead != null,
                imageLoader = imageLoader
            )
        }

    }
}

@Composable
fun UserMessage(msg: ChatMessage, modifier: Modifier, imageLoader: ChatMessageImageLoader?) {
    // Mirrors ClinicMessage: the 70 dp start padding pushes patient bubbles to the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // As the only weighted child in the row, the bubble takes all the width left after the 44
        // dp avatar and the 10 dp gap. The sharp 3 dp top-end corner faces the avatar.
        Column(
            Modifier.background(
                colorResource(R.color.colorUserMessage),
                shape = RoundedCornerShape(
                    topEnd = 3.dp,
                    bottomEnd = 10.dp,
                    bottomStart = 10.dp,
                    topStart = 10.dp
                )
            )
                .padding(8.dp)
                .weight(0.9f)
        ) {
            MessageContent(
                msg,
                textColor = colorResource(R.color.colorUserMessageText),
                dateColor = colorResource(R.color.colorUserMessageDateTimeText),
                imageLoader = imageLoader
            )
        }

        // Circular avatar with a fixed text label, sized to match the clinic logo.
        Box(
            modifier = Modifier.border(
                1.dp,
                colorResource(R.color.colorLine),
                CircleShape
            )
                .background(colorResource(R.color.colorWhite), CircleShape)
                .size(44.dp), contentAlignment = Alignment.Center
        ) {
            Text("Вы", color = colorResource(R.color.colorBlackText))
        }
    }

}

@Composable
fun ChatMessageItem(
    msg: ChatMessage,
    modifier: Modifier = Modifier,
    imageLoader: ChatMessageImageLoader? = null,
    onMessageRead: ((Long) -> Unit)? = null
) {
    // Dispatches on the message source. onMessageRead is passed only to clinic messages, because
    // patient messages are never marked read from here.
    when (msg.source) {
        MessageSource.Clinic -> ClinicMessage(msg, modifier, imageLoader, onMessageRead)
        MessageSource.Patient -> UserMessage(msg, modifier, imageLoader)
    }
}

/**
 * Source of message images: getImage returns a cached image, loadImage fetches it (null on
 * failure).
 */
interface ChatMessageImageLoader {
    /**
     * Called synchronously inside remember during composition. loadImage is called from the
     * LaunchedEffect coroutine.
     */
    fun getImage(messageId: Long): ImageBitmap?
    suspend fun loadImage(messageId: Long): ImageBitmap?
}
