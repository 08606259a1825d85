package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

@Composable
fun RecordConfirmationPage(
    screenState: ScreenState,
    record: Record,
    returnTo: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scaffold padding is applied before the 12.dp margin, so the content clears the top and
    // bottom bars first.
    SimedScaffold(
        modifier = modifier,
        screenState = screenState,
        topBar = {
            SimedTopAppBar(
                screenState = screenState,
                shadowFlow = null,
                navButton = {},
                title = { Text(text = "") },
                actions = {}
            )
        },
        bottomBar = {
            val showText = record.paymentMethod.payText()

            Button(
                text = showText,
                modifier = Modifier.fillMaxWidth(),
                onClick = returnTo
            )
        }
    ) { padding, snackbarHostState ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Uses the same PayByDMS/PayLater split as payText() and the sync-button check below,
            // so a new payment method must be added to all three to keep the heading, the bottom
            // button and the sync button in agreement.
            val payText = when (record.paymentMethod) {
                PaymentMethod.PayByDMS, PaymentMethod.PayLater -> "Вы записаны"
                else -> "Запись создана,\nтребуется оплата"
            }
            BoldText(
                text = payText,
                modifier = Modifier.padding(8.dp)
            )

            InfoItem(title = "Клиника", text = record.lpuName)
            InfoItem(
                title = "Пациент",
                text = "${record.lastName} ${record.firstName} ${record.middleName}"
            )
            // Coupon number and formatted reception time go on two lines under one title.
            InfoItem(
                title = "Талон",
                text = "№${record.coupon}\n${
                    record.receptionDateTime.format(DateTimeFormatterHuman)
                }"
            )
            // Recomputed only when record changes. If profileName is blank, division is shown as
            // is, even when it is blank too. With both set it reads e.g. "Division - Profile".
            val specialityName = remember(record) {
                when {
                    record.profileName.isNullOrBlank() -> record.division
                    record.division.isNullOrBlank() -> record.profileName
                    else -> "${record.division} - ${record.profileName}"
                }
            }
            InfoItem(title = "Специализация", text = specialityName)
            InfoItem(title = "Специалист", text = record.doctorName)
            InfoItem(title = "Кабинет", text = record.cabinet)

            // Only DMS and pay-later records count as booked, so only they get the sync button.
            if (
                record.paymentMethod == PaymentMethod.PayByDMS || record.paymentMethod == PaymentMethod.PayLater
            ) {
                Button(
                    modifier = Modifier
                        .padding(8.dp),
                    text = "Синхронизировать с компьютером",
                    enabled = true,
                    shape = ShapeDefaults.Large,
                    onClick = {}
                )
            }
        }
    }
}

// Confirm for DMS / pay-later records, otherwise pay
private fun PaymentMethod.payText() = when (this) {
    PaymentMethod.PayByDMS, PaymentMethod.PayLater -> "Подтвердить"
    else -> "Оплатить"
}

@Composable
private fun BoldText(text: String, modifier: Modifier = Modifier) = Text(
    text = text,
    modifier = modifier,
    fontWeight = FontWeight.Bold
)

/**
 * Secondary text colour sets values apart from the bold titles.
 */
@Composable
private fun InfoText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null) = Text(
    text = text,
    modifier = modifier,
    color = colorResource(id = R.color.colorTextSecondary),
    textAlign = textAlign
)

/**
 * Items stay start-aligned even though the page column centres its children.
 */
@Composable
private fun InfoItem(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title sits 3.dp above the content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoldText(text = title)
        content()
    }
}

@Composable
private fun InfoItem(title: String, text: String, modifier: Modifier = Modifier) = InfoItem(
    title = title,
    modifier = modifier
) {
    InfoText(text = text)
}
