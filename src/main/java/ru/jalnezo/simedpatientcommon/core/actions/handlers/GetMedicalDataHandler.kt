/*
 * Handles a medical-data response action by parsing its JSON payload into MedicalDataResponseData.
 * A null parse or an unsuccessful result only stores a notification and pushes it. A successful
 * result is handed with its items to the inherited getOrUpdateData. createOnNewDataNotification
 * supplies the notification for a received document, and notify sends a fixed broadcast.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetMedicalDataHandler(context: Context) : GetDataActionHandler(context) {
    override fun handle(action: PatientAction) {
        // A null result is treated as a failure with no server detail, so the user gets the fixed
        // retry message.
        val result = JsonHelper<MedicalDataResponseData>().ImportFromJSON(action.Data, MedicalDataResponseData::class.java)
        if (result == null) {
            val notification = addNotificationToDatabase(
                "Не удалось загрузить выписку. Попробуйте повторить позднее.",
                "Не удалось получить медицинские данные", "GetMedicalDataResponseAction"
            )
            sendPushNotification(notification)
        } else if (!result.success) {
            // When result.error is null, the empty string is appended, so the text ends right
            // after the first sentence and its trailing space.
            val notification = addNotificationToDatabase(
                "Не удалось загрузить выписку. ${result.error ?: ""}",
                "Не удалось получить медицинские данные", "GetMedicalDataResponseAction"
            )
            sendPushNotification(notification)
        } else {
            // The guid comes from the response itself, unlike the taxation handler, which passes
            // the action's own GUID.
            getOrUpdateData(result.guid, result.items, action.ActionSourceData)
        }
    }

    override fun createOnNewDataNotification(doc: EDocumentItem, action: ActionSourceData): NotificationApp {
        // The document name becomes the text and its guid the object id, tagged MedicalRecord and
        // tied to the source barcode so the notification links to that document and user.
        return addNotificationToDatabase(
            doc.name, "Получены медицинские данные", "GetMedicalDataResponseAction",
            3, doc.guid, NotificationType.MedicalRecord, action.Barcode
        )
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record_documents")
    }
}
