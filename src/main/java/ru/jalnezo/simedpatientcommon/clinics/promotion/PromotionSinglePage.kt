/*
 * Renders a white, padded full-screen page for a promotion's first item: a header, an optional
 * image, linkified text and an optional record button. The image comes from
 * viewModel.getPromotionContentItem on the first composition. If that returns null, a
 * LaunchedEffect keyed on the item id fetches it and sets loadFinished in finally, so a failed
 * fetch still ends the loading indicator. Both view models are scoped to the hosting activity, so
 * the isRecordStarting flag is shared with other users of ReceptionRecordViewModel in that
 * activity. A tap anywhere on the page calls onClose, and the button calls onRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun PromotionSinglePage(
    promotion: Promotion,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit
) {
    // Returns before any remember or effect runs, so an empty item list draws nothing; the index 0
    // access below depends on this.
    if (promotion.items.isEmpty()) return
    val modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
        .padding(15.dp)
    // The cast throws if there is no host activity or it is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    // Using the activity as the ViewModelStoreOwner gives every screen of that activity the same
    // instance.
    val viewModel: PromotionViewModel = viewModel(context)
    val viewModelReception:ReceptionRecordViewModel = viewModel(context)
    // Only the first item is shown.
    val item = promotion.items[0]
    // Keyed on itemId, so a different item starts over with its own lookup instead of keeping the
    // previous bitmap.
    var image: ImageBitmap? by remember(item.itemId) { mutableStateOf(if (item.hazImage) viewModel.getPromotionContentItem(item.itemId) else null) }
    var loadFinished by remember(item.itemId) { mutableStateOf(false) }
    // Still loading while an expected image has not arrived yet and its load has not finished
    val loading = item.hazImage && image == null && !loadFinished
    val scrool = rememberScrollState()
    val isRecordStarting by viewModelReception.isRecordStarting.collectAsState()

    // Runs once per itemId and skips the fetch when the lookup already produced an image. If the
    // load throws, image stays null and loading becomes false, so the page renders without the
    // image.
    LaunchedEffect(item.itemId) {
        if (item.hazImage && image == null) {
            try {
                val imageNew = viewModel.loadPromotionContentItem(item.itemId)
                image = imageNew
            } finally {
                loadFinished = true
            }
        }
    }

    // Scrolling is attached only after loading ends, so the loading indicator is measured against
    // a bounded height. The clickable passes no indication, so taps show no ripple.
    Column (
        modifier = modifier.then(if(!loading)Modifier.verticalScroll(scrool) else Modifier).clickable(remember {
            MutableInteractionSource()
        }, null, onClick = {onClose()}),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
        ){
        if (loading)FullScreenLoadingIndicator()
        else{
            if (!item.header.isNullOrEmpty()){
                Text(item.header,  fontWeight = FontWeight.Bold, fontSize = dimensionResource(R.dimen.head_fragment).value.sp)
            }
            image?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterHorizontally)
                )
            }
            if (!item.text.isNullOrEmpty()){
                LinkifyText(item.text!!, color = colorResource(R.color.colorTextSecondary))
            }
            // While isRecordStarting is true, the button shows progress and is disabled, so
            // repeated taps cannot call onRecord again.
            if (promotion.allowRecord){
                PrimaryButton("Записаться", isLoading = isRecordStarting, enabled = !isRecordStarting, onClick = {onRecord(promotion)}, modifier = Modifier.fillMaxWidth())
            }

        }
    }
}
