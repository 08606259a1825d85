package ru.jalnezo.simedpatientcommon.profile.dms

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

// Bottom sheet that offers the choice between picking a photo from the
// gallery and taking a new one.
@Composable
fun SelectImageSourceDialog(
    onDismiss: () -> Unit,
    onSelectImage: () -> Unit,
    onTakePhoto: () -> Unit
) {
    // The sheet opens fully expanded, with no half-height stop.
    val skipPartiallyExpanded = true
    val bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = skipPartiallyExpanded
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        Column(modifier = Modifier.padding(horizontal = 15.dp)) {
            TextH3(text = "\u041f\u0440\u0438\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e", Modifier.padding(bottom = 15.dp))

            Row(modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The sheet is dismissed before the action runs, so the caller's action runs
                    // with the sheet already closed. The camera row below keeps the same order.
                    onDismiss()
                    onSelectImage()
                }
                .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                // The icon is decorative; accessibility reads the text label beside it.
                Icon(painter = painterResource(R.drawable.ic_menu_gallery), contentDescription = null)
                PrimaryText(text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
            }
            Row(modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onDismiss()
                    onTakePhoto()
                }
                .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                Icon(painter = painterResource(R.drawable.ic_menu_camera), contentDescription = null)
                PrimaryText(text = "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
            }
        }

        // Extra bottom space is 15 dp on API levels above Q (29) and 40 dp on Q and below.
        Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
        // This spacer has no size of its own; it takes its height from the navigation bar inset,
        // which keeps the rows above the system bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
    }

}
