/*
 * Shows a modal bottom sheet with a title, a centered message, a divider and one bold text button.
 * Dismissing the sheet calls onHide. Pressing the button first animates the sheet closed through
 * the shared sheet state and coroutine scope, then calls onAccept.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

/**
 * "Сообщение" с текстом, кнопкой и заголовком
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheetWithTextButton(
    title: String,
    message: String,
    acceptText: String,
    onHide:()->Unit,
    onAccept: () -> Unit,
) {
    // The scope is tied to this composition; it lets the non-suspending click handler run the
    // suspending hide() animation.
    val coroutineScope = rememberCoroutineScope()
    // With partial expansion allowed, tall content can rest half-open before being fully expanded.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = false
    )
    // A dismiss request from a scrim tap, swipe down or back press calls only onHide, never
    // onAccept.
    ModalBottomSheet(
        onDismissRequest = onHide,
        sheetState = state,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            TextH3(text = title)

            Spacer(modifier = Modifier.height(5.dp))

            PrimaryText(
                text = message,
                textAlign = TextAlign.Center,
            )

            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp),
                thickness = 1.dp,
                color = colorResource(id = R.color.colorLine)
            )

            TextButton(
                onClick = remember(coroutineScope, state, onAccept) {
                    {
                        coroutineScope.launch {
                            state.hide()
                        }.invokeOnCompletion {
                            onAccept()
                        }
                    }
                },
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.colorPrimary))
            ) {
                Text(text = acceptText, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            // On API 30 and above the bottom gap is 10dp; on API 29 and below it is 40dp.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 10.dp else 40.dp))
            // The spacer takes the navigation bar inset as its height, keeping the button above
            // the system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
