/*
 * Shows a bottom sheet asking for identity document details before a contract, a data-transfer
 * consent or a data-transfer refusal can be prepared. Layout and button handling are left to
 * ModalBottomSheetWithTextButton. Three texts are picked from docType and legalPersonMode and
 * passed in order, then onHide and onAccept unchanged.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.ModalBottomSheetWithTextButton

@Composable
fun SetIdentityDocumentDialog(
    onHide: () -> Unit = {},
    onAccept: () -> Unit = {},
    legalPersonMode: Boolean = true,
    docType: SignDocumentType,
) {
    ModalBottomSheetWithTextButton(
        when (docType) {
            SignDocumentType.Contract -> "Оформление договора"
            SignDocumentType.EGISZConsent -> "Оформление согласия"
            SignDocumentType.EGISZRefusal -> "Оформление отказа"
        },
        if (!legalPersonMode) {
            when (docType) {
                SignDocumentType.Contract -> "Для оформления договора необходимо указать сведения о документе, удостоверяющем личность"
                SignDocumentType.EGISZConsent -> "Для оформления согласия на передачу данных необходимо указать сведения о документе, удостоверяющем личность"
                SignDocumentType.EGISZRefusal -> "Для оформления отказа от передачи данных необходимо указать сведения о документе, удостоверяющем личность"
            }
        } else {
            when (docType) {
                SignDocumentType.Contract -> "Для оформления договора с несовершеннолетним необходимо указать сведения о документе, удостоверяющем личность законного представителя"
                SignDocumentType.EGISZConsent -> "Для оформления согласия на передачу данных для несовершеннолетнего необходимо указать сведения о документе, удостоверяющем личность законного представителя"
                SignDocumentType.EGISZRefusal -> "Для оформления отказа от передачи данных для несовершеннолетнего необходимо указать сведения о документе, удостоверяющем личность законного представителя"
            }
        },
        if (!legalPersonMode) {
            "Ввести документ, удостоверяющий личность"
        } else {
            "Ввести документ законного представителя"
        },
        onHide,
        onAccept
    )
}
