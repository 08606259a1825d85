/*
 * Shows a consent document in a modal bottom sheet that opens straight to full height and fills
 * 90% of the screen, handing the document, error and buttons to UserConsentDialog. Accept and
 * dismiss first notify the caller, then animate the sheet closed and only afterwards call onHide,
 * so onHide always comes last on those paths. A swipe or outside tap calls onHide directly,
 * without onDismiss.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import kotlin.math.roundToInt

@Composable
fun PersonalAgreementDialog(
    doc: DocumentData?,
    error: String?,
    onDismiss : () -> Unit = {},
    onAccept : () -> Unit = {},
    onHide : () -> Unit = {}
) {

    // Height in dp rounded to a whole number: an 800dp screen gives 720dp for the column below.
    val screenHeight = (LocalConfiguration.current.screenHeightDp.toFloat() * 0.9f).roundToInt()

    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val scope = rememberCoroutineScope()

    // Animates the sheet closed, then reports the dialog as hidden
    val hide: () -> Unit = remember(scope, sheetState, onHide) {
        {
            // invokeOnCompletion runs whether the hide animation finishes or its coroutine is
            // cancelled, so onHide is still reported in both cases.
            scope.launch {
                sheetState.hide()
            }.invokeOnCompletion {
                onHide()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onHide,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite),
    ) {
        Column(
            modifier = Modifier
                .padding(bottom = 15.dp)
                .height(screenHeight.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keyed on the callbacks, so the same lambda is reused across recompositions until
            // onAccept or hide changes.
            val accept = remember(onAccept, hide) { {
                onAccept()
                hide()
            } }
            val dismiss = remember(onDismiss, hide) { {
                onDismiss()
                hide()
            } }
            UserConsentDialog(
                document = doc,
                error = error,
                onAccept = accept,
                onCancel = dismiss,
                null,
                acceptButtonText = "Подтвердить",
                showCancelButton = false,
                requirePhoneConfirm = false
            )
        }
    }
}
