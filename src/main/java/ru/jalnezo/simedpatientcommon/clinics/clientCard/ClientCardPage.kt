/*
 * Shows the active user's client card: a header, a caller-supplied card view, a Code128 barcode
 * and the discount and bonus figures fetched for that user. The user comes from an activity-scoped
 * UserDataViewModel, and changes to it drive both the barcode rendering and the card-info request.
 * The loading flag and the fetched info are held in local Compose state that the effect fills in
 * and the layout reads.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.Code128

@Composable
private fun InfoText(text: String, fontWeight: FontWeight? = null) {
    Text(
        text = text,
        color = colorResource(R.color.colorBlackText),
        fontSize = 20.sp,
        fontWeight = fontWeight
    )
}

@Composable
fun ClientCardPage(
    cardView: @Composable (UserDataModel?) -> Unit,
) {

    // The cast throws if the host activity is not a ComponentActivity; passing it to viewModel()
    // scopes the model to the activity, not to this composable.
    val context = LocalActivity.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(context)
    val user by userModel.activeUser.collectAsState()
    // Keyed on user, so the barcode string is recomputed only when the active user changes; with
    // no user, or no barcode, it becomes an empty string.
    val barcode = remember(user) {
        if (user == null)
            ""
        else
            userModel.getActiveUserBarcode() ?: ""
    }

    // Rendered once per distinct barcode string, at 80% of the screen width and 220 px high; a
    // 1080 px wide screen gives an 864 x 220 bitmap.
    val barcodeImg = remember(barcode) {
        val width = (context.resources.displayMetrics.widthPixels * 0.8).toInt()
        val code = Code128(context)
        code.setData(barcode)
        code.getBitmap(width, 220).asImageBitmap()
    }

    var isLoading by remember { mutableStateOf(false) }
    var cardInfo by remember { mutableStateOf<GetClientCardInfoResponse?>(null) }

    // Restarts whenever user changes, cancelling any request still running for the previous user;
    // info from the previous user stays on screen until the new result replaces it.
    LaunchedEffect(user) {
        if (user != null) {
            isLoading = true
            // A null result leaves cardInfo null, which the box below shows as the load error once
            // loading ends.
            cardInfo = userModel.getActiveUserClientCardInfo()
            isLoading = false
        } else {
            isLoading = false
            cardInfo = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PageHeader(stringResource(R.string.bonus_card_header))

        cardView(user)

        // ContentScale.None draws the bitmap at its own pixel size, so the width computed above is
        // the width shown.
        Image(
            bitmap = barcodeImg,
            contentDescription = null,
            modifier = Modifier.padding(vertical = 40.dp),
            contentScale = ContentScale.None
        )
        Box(
            contentAlignment = Alignment.Center
        ) {
            val info = cardInfo
            if (info != null) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Discount rows appear only for a positive discount, and bonus rows only when
                    // useBonusPoints is set, so a card can show either, both or neither.
                    if (info.discount > 0) {
                        InfoText("Скидка:", FontWeight.Bold)
                        InfoText("${info.discount}%")

                        Spacer(Modifier.height(5.dp))
                    }
                    if (info.useBonusPoints) {
                        InfoText("Накоплено бонусов:", FontWeight.Bold)
                        InfoText(info.bonusPoints.toString())

                        val expireBonusPoints = info.expireBonusPoints
                        if (!expireBonusPoints.isNullOrEmpty()) {
                            BonusExpireInfo(expireBonusPoints)
                        }
                    }
                }
            }

            // Drawn after the info column in the same Box, so the indicator sits centred over any
            // info still shown; the error text appears only when loading has finished without
            // data.
            if (isLoading) {
                LoadingIndicator(Modifier.size(40.dp).wrapContentSize())
            } else if (cardInfo == null) {
                PrimaryTextError("Не удалось загрузить данные")
            }
        }
    }
}
