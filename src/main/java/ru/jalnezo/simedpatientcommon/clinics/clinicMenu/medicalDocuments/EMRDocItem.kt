/*
 * Renders one row for a reception document: a file-type icon, the title with search matches
 * highlighted, an error note for failed documents, and an optional icon-only download button.
 * Highlight spans are built once per document and search term, then handed to the title's
 * AnnotatedString. The row reports taps through onClick and download requests through
 * onDownloadClick, passing the same document each time.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.utils.StringUtils

@Composable
fun EMRDocItem(
    doc: ReceptionDocumentEntity,
    showDownload: Boolean = false,
    isSaving: Boolean = false,
    searchTerm: String? = null,
    onClick: ((ReceptionDocumentEntity) -> Unit)? = null,
    onDownloadClick: (doc: ReceptionDocumentEntity) -> Unit = {}
){
    val searchTextColorHighlight = colorResource(R.color.colorTextMatchBackground)
    // Keyed on doc and searchTerm, so the spans are rebuilt only when either one changes. A null
    // or empty term yields no spans and leaves the title plain.
    val searchTextMatches = remember(doc, searchTerm) {
        if (searchTerm.isNullOrEmpty()) {
            emptyList()
        } else {
            StringUtils.highlightMatches(doc.title, searchTerm, SpanStyle(background=searchTextColorHighlight))
        }
    }
    // The clickable modifier is applied only when a handler is given, so rows without one get
    // neither tap handling nor a ripple.
    Row (modifier = onClick?.let { Modifier.clickable { it(doc) } } ?: Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The check is case-sensitive: "scan.pdf" gets the PDF icon, while "SCAN.PDF" falls back
        // to the text icon.
        Icon(
            painter = painterResource(if(doc.fileName.endsWith(".pdf")) R.drawable.ic_file_pdf else R.drawable.ic_file_text),
            null,
            modifier = Modifier.size(24.dp),
            tint = Color.Black
        )
        Spacer(Modifier.size(10.dp))
        // This column is the only weighted child, so it takes all the width left after the icon,
        // the spacer and the optional button.
        Column(
            modifier = Modifier.weight(0.9f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With showDownload the title is black at 15sp; otherwise it uses the secondary colour
            // and the inherited font size.
            Text(
                text = AnnotatedString(doc.title, searchTextMatches),
                color = if(showDownload) Color.Black else colorResource(R.color.colorTextSecondary),
                fontSize= if(showDownload) 15.sp else TextUnit.Unspecified
            )
            if (doc.status == ReceptionDocumentStatus.Error) {
                Text(
                    text = "Не удалось загрузить файл. Попробуйте обновить выписку.",
                    color = colorResource(R.color.colorWarning),
                    fontSize = 12.sp
                )
            }
        }
        if(showDownload) {
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            // Download is enabled only for Success or Unknown status, so Error and any other
            // status leave the button disabled.
            SecondaryButton(
                text = "",
                enabled = doc.status == ReceptionDocumentStatus.Success ||
                        doc.status == ReceptionDocumentStatus.Unknown,
                iconOnly = true,
                onClick = { onDownloadClick(doc) },
                iconId = R.drawable.ic_download
            )
        }
    }
}
