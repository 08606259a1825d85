/*
 * Shows the state of a reception's signed documents and lets the user open or refresh them. The
 * composable reads status, error, the document list and the repeat flag from a view model scoped
 * to the activity, so it shares that state with any other screen of the same activity that asks
 * for this model. The status picks one of three bodies: a waiting text with a spinner, a button
 * that opens the document dialog, or a button that calls the update callback. Any other status
 * shows only the error line, if there is one.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * All four parameters are passed unchanged to the dialog; only onUpdateDocuments is also called
 * directly, from the retry button.
 */
@Composable
fun SignedReceptionDocsView(
    onOpenDocument: (ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: () -> Unit,
    onSaveDocuments: (List<ReceptionDocumentEntity>)->Unit,
    isSaving:Boolean
){
    // ViewModel, общая для активити
    val model : ReceptionRecordManagementViewModel = viewModel(LocalActivity.current as ComponentActivity)
    //Статус и ошибка обновления записи
    val status by model.receptionDocsStatus.collectAsState()
    val error by model.receptionDocsError.collectAsState()

    // This is collected even while no dialog is open, so the dialog always receives the latest
    // list from the model.
    val docs by model.receptionDocs.collectAsState()
    // Флаг repeat, меняет текст ожидания
    val isRepeat by model.isRepeat.collectAsState()

    // Флаг для отображения диалогового окна для выбора документа
    var showDocsDialog by remember{ mutableStateOf(false) }

    // Диалоговое окно выбора документа
    if (showDocsDialog){
        // The dismiss lambda clears the local flag, so the dialog is dropped on the next
        // recomposition.
        SelectDocumentDialog(docs, { showDocsDialog = false }, onOpenDocument, onUpdateDocuments, onSaveDocuments,isSaving)
    }

    Column(
        verticalArrangement  = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        //Отображение ошибки обновления
        error?.let{
            // The error is drawn above whatever the status branch renders, so it can appear
            // together with the retry button.
            PrimaryTextError(it)
        }

        when (status){
            //Отправлен запрос на обновление
            ActionStatus.Sent -> {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top){
                    // The text is the only weighted child, so it takes all the space left after
                    // the indicator is measured, which keeps the spinner at the row's end.
                    val TextModifier = Modifier.weight(.9f)
                    Text(
                        text = if (!isRepeat)
                            "Ожидается подписание документов со стороны медицинского центра...\nПосле этого документы будут доступны в приложении"
                        else
                            "Ожидается ответ из клиники... \nПосле этого документы будут доступны в приложении",
                        modifier = TextModifier
                    )
                    LoadingIndicator()
                }
            }
            //Электронные документы успешно загружены
            ActionStatus.Success -> {
                // The click only sets the flag; the dialog itself is composed at the top of this
                // function on the next recomposition.
                PrimaryButton("Электронные документы", modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        showDocsDialog = true
                    })
            }
            // Ошибка при обновлении
            ActionStatus.Error, ActionStatus.InternalError -> {
                // Both error statuses get the same retry action.
                PrimaryButton("Обновить документы", modifier = Modifier.fillMaxWidth(),
                    onClick = { onUpdateDocuments() })
            }
            else -> {}
        }
    }
}
