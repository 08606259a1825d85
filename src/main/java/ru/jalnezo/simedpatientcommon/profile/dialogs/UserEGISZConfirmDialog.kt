/*
 * Shows a confirmation dialog for transferring data to ЕГИСЗ and Госуслуги, with refusal or
 * consent wording picked from the document type.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

@Composable
fun UserEGISZConfirmDialog(
    docType: SignDocumentType,
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only SignDocumentType.EGISZRefusal gets the refusal title and message; every other docType
    // value gets the consent wording. The button labels are fixed, and both callbacks are passed
    // through unchanged, so the caller decides what accepting does.
    ConfirmationDialog(
        title = if (docType == SignDocumentType.EGISZRefusal)
            "Отказ от передачи сведений в ЕГИСЗ и Госуслуги"
        else "Согласие на передачу сведений в ЕГИСЗ и Госуслуги",
        message = if (docType == SignDocumentType.EGISZRefusal)
            "Вы отказываетесь от передачи сведений в ЕГИСЗ. В результате информация об оказанной медицинской помощи, включая протоколы медицинских консультаций и результаты анализов не будут приходить в Ваш личный кабинет на портале Госуслуг."
        else "Вы соглашаетесь на передачу сведений в ЕГИСЗ. В результате информация об оказанной медицинской помощи, включая протоколы медицинских консультаций и результаты анализов будут приходить в Ваш личный кабинет на портале Госуслуг.",
        onAccept = onAccept,
        dismissButtonText = "ЗАКРЫТЬ",
        acceptButtonText = "ПРОДОЛЖИТЬ",
        onDismiss = onDismiss
    )
}
