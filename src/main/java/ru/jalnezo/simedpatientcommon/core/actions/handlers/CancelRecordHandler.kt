package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.actions.models.CancelRecordResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class CancelRecordHandler(context: Context) : ActionHandler(context) {

    /**
     * Only a failed or unparseable response creates a notification. A successful cancellation does
     * nothing in this method.
     */
    override fun handle(action: PatientAction) {
        // преобразуем ответ сервера в специализированный объект с результатом отмены записи на прием
        val jsonHelper: JsonHelper<CancelRecordResponseData> = JsonHelper();
        val requestResult: CancelRecordResponseData? =
            jsonHelper.ImportFromJSON(action.Data, CancelRecordResponseData::class.java)

        // если запись на прием не удалось отменить - показываем уведомление в интерфейсе
        // и отправляем push уведомление пациенту
        if (requestResult == null || !requestResult.success) {
            // Stays empty when the response is null or has no error text, so the message then ends
            // right after its first sentence.
            var errorText: String = ""

            // берем текст ошибки от сервера
            if (requestResult != null) {
                if (!requestResult.error.isNullOrEmpty()) {
                    errorText = requestResult.error
                }
            }

            // добавляем уведомление о проблеме
            val notification = addNotificationToDatabase("Не удалось отменить запись на приём. $errorText", "Отмена записи на приём", "CancelRecordResponseAction")
            sendPushNotification(notification)

            return
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record");
    }
}
