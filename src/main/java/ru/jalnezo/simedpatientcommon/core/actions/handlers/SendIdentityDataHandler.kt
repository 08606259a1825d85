package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendIdentityDataResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SendIdentityDataHandler(context: Context) : ActionHandler(context) {
    override fun handle(action: PatientAction) {
        val result = JsonHelper<SendIdentityDataResponseData>().ImportFromJSON(action.Data, SendIdentityDataResponseData::class.java)
        val userId = getUserIdFromBarcode(action.ActionSourceData.Barcode)
        if (userId != null) {
            if (result == null) {
                db.setUserIdentityDocumentStatus(userId, ActionStatus.InternalError, null)
            } else {
                // The error text is stored only when success is false, so a successful result
                // clears any message.
                db.setUserIdentityDocumentStatus(userId,
                    if (result.success) ActionStatus.Success else ActionStatus.Error,
                    if (!result.success) result.error else null)
            }
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
    }
}
