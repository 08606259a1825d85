package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

// The payment method row: a prompt while no method is chosen, otherwise
// the method's icon, title and select button.
@Composable
private fun PaymentInfo(
    method: PaymentMethod,
    onClick: () -> Unit,
    enabled: Boolean
) {
    // The whole row is the tap target only while no method is chosen and input is enabled. Once a
    // method is set, taps go through the select button instead. The smaller end padding leaves
    // room for the button's own padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (method == PaymentMethod.None && enabled)
                    Modifier
                        .clickable(onClick = onClick)
                        .padding(horizontal = 15.dp, vertical = 20.dp)
                else
                    Modifier.padding(start = 15.dp, top = 10.dp, end = 5.dp, bottom = 10.dp)
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When the method is None and input is disabled, the prompt still shows but nothing
        // responds to taps.
        if (method == PaymentMethod.None) {
            Text(
                text = "Нажмите, чтобы выбрать способ оплаты",
                color = colorResource(id = R.color.placeholderText),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            if (method.icon != null) {
                Icon(
                    painter = painterResource(id = method.icon!!),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(id = R.color.colorPrimary)
                )
            }
            // The spacer stays even without an icon, so the title keeps a 15dp indent.
            Spacer(modifier = Modifier.width(15.dp))
            Text(
                text = method.title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // This is the only weighted child, so it takes all leftover width and pushes the
            // button to the end.
            Spacer(modifier = Modifier.weight(0.9f))
            TextButton(
                onClick = onClick,
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary),
                )
            ) {
                Text(
                    text = "Выбрать",
                    fontSize = 15.sp
                )
            }
        }

    }
}
