/*
 * Shows one visit from the EMR view model's cached records, picked by its internetEntryGUID: the
 * visit date, branch, doctor and worker, then either the visit's documents or a waiting row while
 * they load. Both view models are scoped to the hosting activity, so their records, loading flags
 * and active user are shared with other screens in that activity. The bottom button asks the EMR
 * model to load this visit's documents for the active user, and shows a spinner while the visit's
 * GUID is in the requested-ids set. Opening or downloading a document is passed to the caller
 * together with the active user's PatientId.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * savingDocGuid names the one document whose item gets the flag in EMRDocItem's third argument;
 * with the default null it only matches a document whose GUID is also null.
 */
@Composable
fun EMRRecordPage(
    guid: String,
    savingDocGuid: String? = null,
    onOpenDocument: (ReceptionDocumentEntity, Int) -> Unit,
    onDownloadDocument: (ReceptionDocumentEntity, Int) -> Unit,
) {
    // The cast assumes the host is a ComponentActivity, and a null or other activity type throws
    // here.
    val activity = LocalActivity.current as ComponentActivity
    // Passing the activity as the ViewModelStoreOwner returns the same instance for every
    // composable in this activity, not one per navigation entry.
    val emrModel = viewModel<EMRViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)

    val docsByVisits by emrModel.emrRecords.collectAsState()
    val isLoading by emrModel.isLoading.collectAsState()
    val requestedIds by emrModel.medicalDocsRequestedIds.collectAsState()
    val currentUser by userModel.activeUser.collectAsState()

    // find returns the first match; if the list is null or has no such GUID, record is null and
    // the page stays blank once loading ends.
    val record = docsByVisits?.find { it.internetEntryGUID == guid }

    Page {
        // An empty guid keeps the full-screen loader up, so no lookup result is shown for it.
        if (isLoading || guid.isEmpty()) {
            FullScreenLoadingIndicator()
        } else {
            record?.let { emrRecord ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 5.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    TextH1("Посещение от ${DateUtils.reformatDate(emrRecord.date)}")
                    PrimaryText(emrRecord.branchName)
                    Spacer(modifier = Modifier.height(5.dp))
                    PrimaryBoldText(emrRecord.doctorName)
                    Text(
                        text = emrRecord.workerName,
                        color = colorResource(R.color.colorPrimary),
                        fontSize = dimensionResource(R.dimen.default_text_size).value.sp
                    )

                    // While the record's documents are being fetched, a waiting message and
                    // spinner replace the list.
                    if (emrRecord.isMedicalDataLoading) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = stringResource(R.string.emr_documents_download_requested),
                                color = colorResource(R.color.placeholderText),
                                modifier = Modifier.weight(0.9f)
                            )

                            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
                            LoadingIndicator()
                        }
                    } else {
                        // map is used only to emit one EMRDocItem per document; a null or empty
                        // list emits nothing.
                        emrRecord.medicalData?.takeIf { it.isNotEmpty() }?.map { doc ->
                            EMRDocItem(
                                doc,
                                true,
                                doc.documentGUID == savingDocGuid,
                                onClick = { document -> onOpenDocument(document, currentUser!!.PatientId) },
                                onDownloadClick = { document -> onDownloadDocument(document, currentUser!!.PatientId) }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.weight(1f))
                    // requestedIds drives only the button's spinner, while isMedicalDataLoading on
                    // the record drives whether it is enabled.
                    val isRequested = requestedIds.contains(emrRecord.internetEntryGUID)
                    val requestButtonText =
                        if (emrRecord.medicalData.isNullOrEmpty()) "Запросить выписку" else "Обновить выписку"
                    PrimaryButton(
                        requestButtonText,
                        modifier = Modifier.fillMaxWidth(),
                        isLoading = isRequested,
                        enabled = !emrRecord.isMedicalDataLoading,
                        icon = R.drawable.ic_download
                    ) {
                        // With no active user the click does nothing; otherwise the load is keyed
                        // by this visit's GUID, so the same record is found again on
                        // recomposition.
                        currentUser?.let { user -> emrModel.loadEMRDocs(activity, user, emrRecord.internetEntryGUID) }
                    }
                }
            }
        }
    }
}
