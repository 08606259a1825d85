/*
 * Renders a profile section about the user's consent or refusal for EGISZ, built from three
 * inputs: the local choice sendToEGISZ, the signing status and the document file status. A
 * clickable link in the heading opens a persistent tooltip through a coroutine started in the
 * composable's scope. The status line is chosen through isAgreement and isNotError. It is followed
 * by an optional signing error, a file load warning, and either a waiting row or action buttons.
 * User actions go out only through the two callbacks, and the only state held here is the tooltip
 * state.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * True only for Sent and Success, so a null status and an Error status both give false, and
 * callers treat a missing status the same way as a failed one.
 */
fun isNotError(status: ActionStatus?) = status == ActionStatus.Sent || status == ActionStatus.Success

// Пока статус без ошибки, показывается тип оформленного документа, иначе локальный выбор
private fun isAgreement(status: UserEGISZStatus?, sendToEGISZ: Boolean) = if (status == null) {
    sendToEGISZ
} else if (isNotError(status.status)) {
    status.type == SignDocumentType.EGISZConsent
} else {
    sendToEGISZ
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserEGISZInfo(
    sendToEGISZ: Boolean?,
    status: UserEGISZStatus?,
    fileStatus: ReceptionDocumentStatus?,
    onUpdateEGISZ: (Boolean) -> Unit,
    onShowEGISZContract: () -> Unit,
) {
    // isPersistent keeps the tooltip open until it is dismissed instead of hiding it after a
    // timeout, and it is shown only from the link listener below.
    val egiszStatusTooltip = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()
    // Loading covers both a pending signing request (Sent) and a document download in progress,
    // and it decides whether the waiting row or the buttons appear.
    val isLoading = status?.status == ActionStatus.Sent || fileStatus == ReceptionDocumentStatus.Loading
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start,
    ) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
            tooltip = {
                RichTooltip {
                    Text("Единая государственная информационная система в сфере здравоохранения")
                }
            },
            state = egiszStatusTooltip,
        ) {
            val styles = TextLinkStyles(style = SpanStyle(color = colorResource(id = R.color.colorLink)))
            // Keyed on scope and tooltip state, so the same listener is kept across
            // recompositions. show() is a suspend call, which is why it runs inside launch.
            val listener = remember(scope, egiszStatusTooltip) {
                LinkInteractionListener {
                    scope.launch {
                        egiszStatusTooltip.show()
                    }
                }
            }
            val string = buildAnnotatedString {
                // Only the abbreviation is clickable, and "egisz" is just the tag identifying this
                // annotation.
                withLink(LinkAnnotation.Clickable("egisz", styles, listener)) { append("ЕГИСЗ") }
                append(" и Госуслуги")
            }
            TextH3(string)
        }

        // Null means no recorded choice, so the section shows only this message, with no buttons,
        // error text or loading row.
        if (sendToEGISZ == null) {
            Text(text = "Нет данных о согласии ${stringResource(id = R.string.user_egisz_agree_text)}")
        } else {
            val textStatus = if (isAgreement(status, sendToEGISZ)) {
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        // Sent or Success reads as an issued document, while a null or Error
                        // status reads as the user's current choice.
                        append(if (isNotError(status?.status)) "Оформлено согласие " else "Согласен ")
                    }
                    append(stringResource(id = R.string.user_egisz_agree_text))
                }
            } else {
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(if (isNotError(status?.status)) "Оформлен отказ " else "Отказываюсь ")
                    }
                    append(stringResource(id = R.string.user_egisz_refuse_text))
                }
            }
            Text(text = textStatus)
            // Only an Error status produces a message. Its type picks the noun, and a null or
            // empty error text falls back to the generic phrase.
            val notification = when {
                status?.status == ActionStatus.Error -> {
                    val name = if (status.type == SignDocumentType.EGISZConsent) "согласие" else "отказ"
                    "Не удалось оформить $name." + if (status.error.isNullOrEmpty()) " Неизвестная ошибка" else " Ошибка: ${status.error}"
                }
                else -> null
            }
            if (notification != null) {
                PrimaryTextError(notification)
            }
            // This warning depends only on the file status, so it can appear next to a successful
            // signing status.
            if (fileStatus == ReceptionDocumentStatus.Error) {
                Text(
                    text = "Не удалось загрузить документы",
                    color = colorResource(id = R.color.colorWarning),
                    fontSize = 12.sp,
                )
            }
            if (isLoading) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SecondaryText(
                        text = "Ожидается подтверждение из клиники ...",
                        modifier = Modifier.weight(0.9f, false),
                    )
                    LoadingIndicator()
                }
            } else {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (fileStatus == ReceptionDocumentStatus.Success) Arrangement.SpaceEvenly else Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (fileStatus == ReceptionDocumentStatus.Success) {
                        // A null status also gives the refusal noun, because only an explicit
                        // EGISZConsent type selects the consent noun.
                        val name = if (status?.type == SignDocumentType.EGISZConsent) "согласие" else "отказ"
                        PrimaryButton("Показать $name", Modifier.weight(1f), onClick = onShowEGISZContract)
                        Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
                    }
                    // The label offers the opposite of the current choice: false shows the agree
                    // string and true shows the refuse string. The callback receives sendToEGISZ
                    // as it is now.
                    val id = if (!sendToEGISZ) R.string.egisz_agree else R.string.egisz_refuse
                    PrimaryButton(stringResource(id = id), Modifier.weight(1f), onClick = { onUpdateEGISZ(sendToEGISZ) })
                }
            }
        }
    }
}
