/*
 * Processes the result of signing documents for a clinic reception (visit). The reception's sign
 * status is updated by the reception guid from the response, or by the action GUID when the
 * payload cannot be parsed. Signed documents are fetched on success. A coroutine then tries to
 * load the reception record so its date can go into the notification text, and it saves and pushes
 * the notification. Unlike the contract handlers, there is no barcode-to-user check, so a
 * notification is always produced.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignReceptionDocumentResponseData
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class SignReceptionDocumentHandler(context: Context) :
    GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<Any>()
        val resultData =
            jsonHelper.ImportFromJSON(action.Data, SignReceptionDocumentResponseData::class.java) as SignReceptionDocumentResponseData?
        if (resultData == null) {
            // An unparsed result has no reception guid, so the status is set through the action
            // GUID and marked InternalError rather than Error.
            db.setReceptionSignStatusAtAction(action.ActionGUID, ActionStatus.InternalError, null)
        } else if (!resultData.success) {
            // The error status is stored against the reception guid from the response, together
            // with the server's error text.
            db.setReceptionSignStatus(resultData.guid, ActionStatus.Error, resultData.error)
        } else {
            db.setReceptionSignStatus(resultData.guid, ActionStatus.Success, null)
            getOrUpdateData(
                action.ActionGUID,
                resultData.signedEDocuments,
                action.ActionSourceData
            )
        }
        // launch returns at once, so handle finishes before the notification is stored or pushed.
        scope.launch {
            // The reception record is only used to add the visit date to the notification text
            val record = try {
                // Any exception yields a null record. That only switches the success text to the
                // variant without a date; it never stops the notification.
                service.getUserReceptionRecord(
                    ReceptionRecordRequest(
                        action.ActionSourceData.ClinicId,
                        0,
                        action.ActionSourceData.Barcode,
                        action.ActionSourceData.Phone,
                        resultData?.guid ?: ""
                    )
                )
            } catch (e: Exception) {
                null
            }

            val title = if (resultData?.success == true)
                // For example, 2 signed documents give the plural title, while 1 or 0 give the
                // singular one.
                if (resultData.signedEDocuments.count() > 1)
                    "Загружены электронные документы"
                else
                    "Загружен электронный документ"
            else
                "Не удалось загрузить электронный документ"

            val text = if (resultData?.success == true)
                // With a record, the text ends with the visit date reformatted by DateUtils;
                // without one, it points the patient to the visit page.
                if (record != null)
                    (if (resultData.signedEDocuments.count() > 1)
                        "Получены электронные документы"
                    else
                        "Получен электронный документ") + " по посещению от " + DateUtils.reformatDate(record.date)
                else
                    "Просмотреть документы можно на странице посещения"
            else (resultData?.error ?: "Неизвестная ошибка")

            // The type is SignReceptionDocumentResult even on failure, unlike the other handlers,
            // which downgrade failures to a plain Notification.
            val notificationType = NotificationType.SignReceptionDocumentResult
            // The reception guid is stored with the notification, or an empty string when the
            // payload did not parse.
            val notification = addNotificationToDatabase(
                text,
                title,
                "SignReceptionDocumentResponseAction",
                0,
                resultData?.guid ?: "",
                notificationType,
                action.ActionSourceData.Barcode
            )
            sendPushNotification(notification)
        }
    }

    override fun notify(action: PatientAction) {
        // The broadcast carries no extras, so receivers only learn that some reception signing
        // result arrived.
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
    }
}
