/*
 * Applies the answer to a patient's request to consent to or refuse data transfer to EGISZ and
 * Gosuslugi. The JSON payload of the action is parsed, and the patient is found from the barcode
 * in the action's source data. The handler then stores the transfer flag and the contract status,
 * fetches the signed documents on success, and saves and pushes a notification. All of this
 * happens only when the barcode resolves to a user; notify then broadcasts a fixed action with no
 * extras.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignEGISZRefusalResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

class SignEGISZRefusalHandler(context: Context) : GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<Any>()
        // The parsed result is nullable, and a null result is treated below as an unknown error.
        val resultData = jsonHelper.ImportFromJSON(action.Data, SignEGISZRefusalResponseData::class.java) as SignEGISZRefusalResponseData?

        val barcode = action.ActionSourceData.Barcode
        // If no user matches the barcode, handle writes nothing to the database and sends no
        // notification.
        val userId = getUserIdFromBarcode(barcode)

        // If sendToEGISZ is true, the type is EGISZConsent; if it is false or the result is null,
        // the type is EGISZRefusal. The value is only stored in the success branch.
        val documentType = if (resultData?.sendToEGISZ == true) SignDocumentType.EGISZConsent else SignDocumentType.EGISZRefusal

        if (userId != null) {
            if (resultData == null) {
                // With no parsed answer, the stored transfer flag is reset to null because the
                // choice is unknown.
                db.setUserSendToEGISZ(userId, null)
                db.setUserEGISZContractStatus(userId, ActionStatus.Error, "неизвестная ошибка", null)
            } else if (!resultData.success) {
                db.setUserSendToEGISZ(userId, resultData.sendToEGISZ)
                db.setUserEGISZContractStatus(userId, ActionStatus.Error, resultData.error, null)
            } else {
                db.setUserSendToEGISZ(userId, resultData.sendToEGISZ)
                db.setUserEGISZContractStatus(userId, ActionStatus.Success, null, documentType)
                // Only the success branch downloads the signed documents, keyed by the action
                // GUID.
                getOrUpdateData(
                    action.ActionGUID,
                    resultData.signedEDocuments,
                    action.ActionSourceData
                )
            }

            // On success, the title names either the consent or the refusal depending on
            // sendToEGISZ; otherwise it is one generic error title.
            val title = if (resultData?.success == true)
                "Получен электронный экземпляр " + if (resultData.sendToEGISZ) "согласия на передачу данных в ЕГИСЗ и Госуслуги" else "отказа от передачи данных в ЕГИСЗ и Госуслуги"
                else "Произошла ошибка при отправке заявки, связанной с передачей данных в ЕГИСЗ и Госулуги"

            val text = if (resultData?.success == true)
                "Просмотреть документ можно в профиле пациента."
            else (resultData?.error ?: "Неизвестная ошибка")

            // Failures, whether a null result or success false, become a plain Notification; only
            // success uses SignContractResult.
            val notificationType = if (resultData == null || !resultData.success)
                NotificationType.Notification else NotificationType.SignContractResult

            // The stored record that is returned here is the object passed to
            // sendPushNotification.
            val notification = addNotificationToDatabase(
                text, title, "SignPersonDogovorResponseAction", 0, "", notificationType, action.ActionSourceData.Barcode
            )
            sendPushNotification(notification)
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT")
    }
}
