/*
 * Handles the answer to a patient's request to sign a personal contract. The handler parses the
 * action payload, finds the user by barcode and records the contract status. On success it stores
 * the end date and downloads the signed documents, and in every resolved case it saves and pushes
 * a notification. notify broadcasts a result intent and attaches the patient id only when the
 * lookup finds a positive id.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignPersonDogovorResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SignPersonDogovorHandler(context: Context) :
    GetDataActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<Any>()
        val resultData =
            jsonHelper.ImportFromJSON(action.Data, SignPersonDogovorResponseData::class.java) as SignPersonDogovorResponseData?

        val barcode = action.ActionSourceData.Barcode
        // If the barcode matches no user, no status is written and no notification is created.
        val userId = getUserIdFromBarcode(barcode)

        if (userId != null) {
            if (resultData == null) {
                // A null parse stores Error with no message; the notification text then falls back
                // to the generic unknown-error string.
                db.setUserContractStatus(userId, ActionStatus.Error, null, null)
            } else if (!resultData.success) {
                db.setUserContractStatus(userId, ActionStatus.Error, resultData.error, null)
            } else {
                // Only a successful result stores the contract end date and triggers the download
                // of the signed documents.
                db.setUserContractStatus(userId, ActionStatus.Success, null, resultData.endDate)
                getOrUpdateData(
                    action.ActionGUID,
                    resultData.signedEDocuments,
                    action.ActionSourceData
                )
            }

            val title = if (resultData?.success == true)
                    "Получен электронный экземпляр договора"
                else
                    "Не удалось получить электронный экземпляр договора"
            val text = if (resultData?.success == true)
                "Просмотреть договор можно в профиле пациента."
                else (resultData?.error ?: "Неизвестная ошибка")

            // Failed or unparsed results become a plain Notification, while success becomes
            // SignContractResult, the same rule as the EGISZ handler.
            val notificationType = if (resultData == null || !resultData.success)
                NotificationType.Notification
                else NotificationType.SignContractResult
            val notification = addNotificationToDatabase(
                text,
                title,
                "SignPersonDogovorResponseAction",
                0,
                "",
                notificationType,
                action.ActionSourceData.Barcode
            )
            sendPushNotification(notification)
        }
    }

    override fun notify(action: PatientAction) {
        val intent = Intent("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")
        try {
            // The lookup uses the clinic id and barcode. Any exception is swallowed, so the
            // broadcast is still sent, just without the patient id.
            val userId = db.getUserIdByBarcode(
                action.ActionSourceData.ClinicId,
                action.ActionSourceData.Barcode
            )
            // Ids of zero or below are not attached, so receivers must cope with the extra being
            // absent.
            if (userId > 0) {
                intent.putExtra(ARG_PATIENT_ID, userId)
            }
        } catch (_: Exception) {
        }
        sendBroadcast(intent)
    }

    companion object {
        /**
         * Intent extra key under which notify passes the patient id to receivers of the result
         * broadcast.
         */
        const val ARG_PATIENT_ID = "ARG_PATIENT_ID"
    }
}
