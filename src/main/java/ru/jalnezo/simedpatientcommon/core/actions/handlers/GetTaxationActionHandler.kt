package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.core.actions.models.GetTaxationResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.GetTaxationResultErrorCode
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetTaxationActionHandler(context: Context) : GetDataActionHandler(context) {
    companion object {
        /**
         * Intent extra key under which notify puts the action GUID.
         */
        const val ARG_ACTION_ID = "ARG_ACTION_ID"
    }

    override fun handle(action: PatientAction) {
        val result = JsonHelper<GetTaxationResponseData>().ImportFromJSON(action.Data, GetTaxationResponseData::class.java)
        val actionGUID = action.ActionGUID
        if (result == null) {
            db.setTaxationStatus(actionGUID, ActionStatus.Error, null)
            val notification = addNotificationToDatabase(
                "Не удалось загрузить справку. Попробуйте повторить позднее.",
                "Не удалось получить справку для налоговой", "GetTaxationResponseAction"
            )
            sendPushNotification(notification)
        } else if (!result.success) {
            // Server text wins over the code mapping: if error is null and errorCode is set,
            // getErrorText(errorCode) gives the stored and shown message.
            val error = result.error ?: GetTaxationResultErrorCode.getErrorText(result.errorCode)
            db.setTaxationStatus(actionGUID, ActionStatus.Error, error)
            val notification = addNotificationToDatabase(
                "Не удалось загрузить справку. $error",
                "Не удалось получить справку для налоговой", "GetTaxationResponseAction"
            )
            sendPushNotification(notification)
        } else if (result.items.isEmpty()) {
            // An empty item list deletes the taxation record instead of setting a status, and the
            // user is told there were no new documents.
            db.removeTaxation(actionGUID)
            val notification = addNotificationToDatabase(
                "Нет новых документов для включения в справку.",
                "Запрос на получение справки для налоговой выполнен", "GetTaxationResponseAction"
            )
            sendPushNotification(notification)
        } else {
            db.setTaxationStatus(actionGUID, ActionStatus.Success, null)
            // Status is set before payer name and sum are saved, both keyed by the same GUID.
            db.updateTaxationSum(actionGUID, result.payerFIO, result.sum)
            val notification = addNotificationToDatabase(
                "Просмотреть документы можно в приложении",
                "Получена справка для налоговой", "GetTaxationResponseAction",
                objectId = actionGUID, notificationType = NotificationType.TaxationRequestResult,
                userBarcode = db.getTaxationUserBarcode(actionGUID!!)
            )
            sendPushNotification(notification)
            // The success notification is pushed before the documents are fetched or updated, and
            // the action GUID, not a response id, keys them.
            getOrUpdateData(action.ActionGUID, result.items, action.ActionSourceData)
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast(Intent("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT").apply {
            putExtra(ARG_ACTION_ID, action.ActionGUID)
        })
    }
}
