/*
 * Shows a confirmation dialog for cancelling an appointment and passes onAccept and onDismiss
 * straight to ConfirmationDialog. The body text depends on payment. An unpaid record gets a plain
 * question. A paid record adds a note about the refund application. When the clinic also has a
 * non-blank refund rules link, that note ends with a clickable link to it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

@Composable
fun CancelRecordConfirmDialog(
    clinic: MedOrganizationData?,
    isPaid: Boolean,
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    ConfirmationDialog(
        title = "Отмена записи",
        onAccept = onAccept,
        onDismiss = onDismiss
    ) {
        // The cases are checked in order. When isPaid is false, the plain question is shown
        // whatever the clinic is. A null clinic, or a null or blank link, selects the bold-text
        // variant. Only a paid record with a non-blank link reaches the last branch.
        if (!isPaid) {
            PrimaryText(text = "Вы действительно хотите отменить запись на прием?")
        } else if(clinic?.paymentReturnRulesLink.isNullOrBlank()) {
            Text(
                text = buildAnnotatedString {
                    append("Вы действительно хотите отменить запись на прием?\n\n")
                    append("Для возврата денег вам потребуется оформить ")
                    // When there is no link, the application name is set in bold instead.
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("заявление на возврат")
                    }
                    append(".")
                },
                fontSize = 15.sp,
            )
        } else {
            Text(
                text = buildAnnotatedString {
                    append("Вы действительно хотите отменить запись на прием?\n\n")
                    append("Для возврата денег вам потребуется оформить ")
                    append("заявление на возврат")
                    append(". ")
                    append("Подробнее о правилах возврата денежных средств можно узнать ")
                    // This branch runs only when the link is non-blank, so the empty-string
                    // fallback does not apply here. The link text is coloured with colorLink.
                    withLink(
                        link = LinkAnnotation.Url(
                            url = clinic?.paymentReturnRulesLink ?: "",
                            styles = TextLinkStyles(
                                style = SpanStyle(color = colorResource(id = R.color.colorLink))
                            )
                        )
                    ) {
                        append("по ссылке")
                    }
                    append(".")
                },
                fontSize = 15.sp,
            )
        }
    }
}
