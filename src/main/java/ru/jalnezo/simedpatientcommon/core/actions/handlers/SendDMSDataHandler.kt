package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResultErrorCodeType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SendDMSDataHandler(context: Context) : ActionHandler(context) {
    override fun handle(action: PatientAction) {
        val result = JsonHelper<SendDMSPolicyResponseData>().ImportFromJSON(action.Data, SendDMSPolicyResponseData::class.java)
        if (result != null) {
            // The policy is rewritten even when success is false. The insurer name is left empty
            // and a missing number is stored as an empty string.
            db.updateDMSPolicy(action.ActionGUID, DMSPolicy(result.id,
                InsuranceOrganization(result.insOrgId, ""), result.number ?: "",
                result.beginDate, result.endDate))
            db.setDMSPolicyStatus(action.ActionGUID,
                if (result.success) ActionStatus.Success else ActionStatus.Error, getErrorMessage(result), result.id)
        } else {
            // A null parse leaves the stored policy untouched and records no message and no id.
            db.setDMSPolicyStatus(action.ActionGUID, ActionStatus.InternalError, null, null)
        }
        sendNotification(result)
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT");
    }

    /**
     * Returns null on success. Otherwise it maps the error code to a fixed phrase and appends any
     * server text after a space. For example, RejectedByOperator with error "X" gives the phrase
     * plus " X". An unmapped code with no error gives "".
     */
    private fun getErrorMessage(result: SendDMSPolicyResponseData) : String? {
        if (result.success){
            return null
        }
        val errorCode = SendDMSPolicyResultErrorCodeType.getByValue(result.errorCode)
        var message = when (errorCode) {
            SendDMSPolicyResultErrorCodeType.InsuranceOrganizationMismatch -> "Указана некорректная страховая компания."
            SendDMSPolicyResultErrorCodeType.RejectedByOperator -> "Отклонено оператором."
            SendDMSPolicyResultErrorCodeType.InternalError -> "Внутренняя ошибка."
            else -> ""
        }
        if (!result.error.isNullOrEmpty()){
            // The separator is added only when a mapped phrase exists, so server text alone has no
            // leading space.
            message += if (message.isNotEmpty()) " " else ""
            message += result.error
        }
        return message
    }

    private fun sendNotification(result: SendDMSPolicyResponseData?) {
        var title: String
        var text: String
        if (result == null) {
            title = "Не удалось добавить полис ДМС"
            text = "Не удалось добавить полис ДМС из-за внутренней ошибки. Попробуйте повторить позднее."
        } else if (result.success) {
            title = "Ваш полис подтвержден клиникой"
            // A null number is left out. A number "123" inserts "#123 " before the verb.
            text = "Ваш полис ДМС ${if (result.number == null) "" else "#${result.number} "}подтвержден клиникой."
        } else {
            title = "Ваш полис отклонен клиникой"
            // An empty or null composed message falls back to the generic retry text, so a
            // rejection never pushes an empty body.
            text = getErrorMessage(result).takeUnless { it.isNullOrEmpty() } ?: "Неизвестная ошибка. Попробуйте повторить позднее."
        }
        val notification = addNotificationToDatabase(text, title, "SendDMSResponseAction")
        sendPushNotification(notification)
    }
}
