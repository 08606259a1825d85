/*
 * Renders rows for tax certificate requests as Compose list items, where each row shows a title,
 * the payer, the sum, progress or error info and a PDF icon once the file is ready.
 * TaxationItemOrder824 merges a request and its corrections into one row, and TaxationItem shows a
 * single certificate. Both pass their values to TaxationItemContent, which uses each explicit
 * argument and otherwise falls back to the base item's field. The row is clickable only when a
 * successfully loaded file exists, and TaxationListPageItem opens that file through
 * DocumentViewModel and then navigates to the viewer.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale

@Composable
fun TaxationItemOrder824(items: List<TaxCertificate>, onClick: (TaxCertificate) -> Unit) {
    // items must not be empty, because last() throws NoSuchElementException on an empty list.
    val lastItem = items.last()
    // Latest certificate whose file has been loaded successfully
    val mainItem = items.lastOrNull {
        it.status == ActionStatus.Success && it.file?.status == ReceptionDocumentStatus.Success
    }
    // When a loaded certificate exists and the newest request failed, the row keeps the earlier
    // Success status so the available file stays visible and clickable. For example, [A: Success
    // with a loaded file, B: Error] yields status Success with A's file and title, but B's error
    // and timestamp.
    val itemStatus = if (mainItem != null) {
        if (lastItem.status == ActionStatus.Error || lastItem.status == ActionStatus.InternalError)
            mainItem.status ?: lastItem.status
        else lastItem.status ?: lastItem.status
    } else lastItem.status
    // The payer comes from mainItem only when the resolved status is Success; otherwise it comes
    // from the newest request.
    val itemPayerFIO = if (itemStatus == ActionStatus.Success)
        mainItem?.payerFIO ?: lastItem.payerFIO
    else
        lastItem.payerFIO
    // itemFile and itemSum are null when there is no mainItem, so TaxationItemContent falls back
    // to lastItem's file and sum.
    TaxationItemContent(
        item = lastItem,
        title = mainItem?.let { item -> getTitle(item) } ?: getTitle(lastItem),
        itemFile = mainItem?.file,
        itemSum = mainItem?.sum,
        itemStatus = itemStatus,
        itemError = lastItem.error,
        itemTimestamp = lastItem.timestamp,
        payerFIO = itemPayerFIO,
        hasCorrection = items.size > 1,
        onClick = if (mainItem != null) {
            { onClick(mainItem) }
        } else null,
    )
}

@Composable
fun TaxationItem(item: TaxCertificate, onClick: (TaxCertificate) -> Unit) {
    // With no overrides, every displayed value comes from this one certificate.
    TaxationItemContent(
        item = item,
        onClick = if (item.file?.status == ReceptionDocumentStatus.Success) {
            { onClick(item) }
        } else null,
    )
}

/**
 * Row [index] of the certificate list; a loaded file opens in the document viewer.
 */
@Composable
fun TaxationListPageItem(
    items: List<TaxCertificate>,
    index: Int,
    docModel: DocumentViewModel,
    currentUser: UserDataModel?,
    navigateToDocViewer: () -> Unit
) {
    Column {
        // Rows without a file ignore taps. openDocument runs before navigation, so the model
        // already holds the document when the viewer appears, and a missing user sends patient id
        // 0.
        TaxationItem(items[index]) { cert ->
            cert.file?.let {
                docModel.openDocument(it, currentUser?.PatientId ?: 0)
                navigateToDocViewer()
            }
        }
        HorizontalDivider(color = colorResource(R.color.colorLine))
    }
}

@Composable
private fun TaxationItemContent(
    item: TaxCertificate,
    title: String? = null,
    itemError: String? = null,
    itemStatus: ActionStatus? = null,
    itemFile: ReceptionDocumentEntity? = null,
    itemSum: Float? = null,
    itemTimestamp: Long? = null,
    payerFIO: String? = null,
    hasCorrection: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Each explicit argument wins over the item's own field, which lets the merged correction row
    // mix values from different certificates.
    val file = itemFile ?: item.file
    val status = itemStatus ?: item.status
    val sum = itemSum ?: item.sum
    val error = itemError ?: item.error
    val timestamp = itemTimestamp ?: item.timestamp
    // The whole row gets the clickable modifier only when a handler is given, so rows without a
    // handler produce no tap ripple.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp)
                .weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title ?: getTitle(item),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(text = "Налогоплательщик:")
                Text(
                    text = payerFIO ?: item.payerFIO,
                    color = colorResource(id = R.color.colorPrimary),
                )
            }
            // A zero or negative sum hides the sum line entirely.
            if (sum > 0f) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Cумма оказанных услуг:")
                    // Locale.US fixes the decimal point regardless of device language, so 1234.5
                    // renders as "1234.50 ₽".
                    Text(
                        text = String.format(Locale.US, "%.2f ₽", sum),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // needShowInfo returns false only for a finished certificate with a loaded file and no
            // error, so those rows show just the title, payer and sum.
            if (needShowInfo(status, file, error)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The branch order matters: Sent wins over an error text, and an error wins
                    // over file-loading states.
                    if (status == ActionStatus.Sent) {
                        Text(
                            text = if (hasCorrection) {
                                "Запрос на корректировку справки отправлен в клинику. Ожидается ответ ..."
                            } else {
                                "Запрос на получение справки отправлен в клинику. Справка станет доступна в приложении через некоторое время."
                            },
                            modifier = Modifier.weight(0.9f),
                            color = colorResource(id = R.color.placeholderText),
                        )
                    } else if (status == ActionStatus.Error ||
                        status == ActionStatus.InternalError ||
                        error != null
                    ) {
                        SmallErrorText(
                            error
                                ?: "Неизвестная ошибка. Попробуйте запросить справку заново.",
                        )
                    } else {
                        // This is reached for Success or any other status with no error, where the
                        // remaining problem is the file itself.
                        if (file == null || file.status == ReceptionDocumentStatus.Loading) {
                            Text(
                                text = "Данные загружаются ...",
                                modifier = Modifier.weight(0.9f),
                                color = colorResource(id = R.color.placeholderText),
                            )
                        } else if (file.status == ReceptionDocumentStatus.Error) {
                            SmallErrorText(
                                "Не удалось загрузить файл. Попробуйте запросить справку заново."
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    // Because && binds tighter than ||, this reads as Sent, or Success with a file
                    // that is missing or still loading.
                    if (status == ActionStatus.Sent || status == ActionStatus.Success && (file == null || file.status == ReceptionDocumentStatus.Loading)) {
                        LoadingIndicator()
                    }
                }
            }
            // This uses item.status rather than the resolved status, so in the merged row the
            // newest request's status decides whether its timestamp appears.
            if (needShowTimestamp(timestamp, item.status, file)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Последний запрос:",
                        color = colorResource(R.color.placeholderText),
                        fontSize = 12.sp,
                    )
                    Text(
                        text = DateUtils.fromTimestamp(timestamp),
                        fontWeight = FontWeight.Bold,
                        color = colorResource(R.color.placeholderText),
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // The PDF icon mirrors the clickable condition of the single-item row: Success with a
        // loaded file.
        if (status == ActionStatus.Success && file?.status == ReceptionDocumentStatus.Success) {
            Image(
                painter = painterResource(id = R.drawable.ic_file_pdf),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 10.dp, end = 15.dp)
                    .size(32.dp),
            )
        }
    }
}

private fun getTitle(certificate: TaxCertificate): String {
    // The checks run in order: Sent, then any non-Success status (including null) as rejected,
    // then Success without a loaded file as ready, and only then the file's own title with a
    // generic fallback.
    return if (certificate.status == ActionStatus.Sent) {
        "Справка запрошена"
    } else if (certificate.status != ActionStatus.Success) {
        "Запрос на получение справки отклонен"
    } else if (certificate.file?.status != ReceptionDocumentStatus.Success) {
        "Справка готова"
    } else {
        certificate.file?.title ?: "Справка"
    }
}

@Composable
private fun SmallErrorText(text: String) {
    // Shows a warning icon next to warning-colored text; every error message in the row goes
    // through here.
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = text,
            color = colorResource(id = R.color.colorWarning),
            fontSize = 14.sp,
        )
    }
}

private fun needShowInfo(
    status: ActionStatus?,
    file: ReceptionDocumentEntity?,
    error: String?
): Boolean {
    // A file that is null or not yet successful also counts, so the info row appears whenever the
    // document is still unavailable.
    return status == ActionStatus.Sent ||
            status == ActionStatus.Error ||
            status == ActionStatus.InternalError ||
            error != null ||
            file?.status != ReceptionDocumentStatus.Success
}

private fun needShowTimestamp(
    timestamp: Long,
    status: ActionStatus?,
    file: ReceptionDocumentEntity?
): Boolean {
    // A timestamp of 0 or less is treated as absent. Otherwise the date shows only for failures,
    // either of the request or of the file download.
    return timestamp > 0L && (status == ActionStatus.Error ||
            status == ActionStatus.InternalError ||
            file?.status == ReceptionDocumentStatus.Error)
}
