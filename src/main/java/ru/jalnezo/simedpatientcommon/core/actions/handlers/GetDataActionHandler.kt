package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

/**
 * Syncs the local documents of one reception record with the document list from the server,
 * matching them by hash.
 */
abstract class GetDataActionHandler(context: Context) : ActionHandler(context) {

    /** Сервис запросов к серверу */
    protected val service: ApiService = ApiClient.getService(context)

    /** Основной скоуп для суспенд методов */
    protected val scope = CoroutineScope(Dispatchers.IO)

    /** Загрузчик файлов */
    private val downloader = DownloadHelper(context)

    /** Папка, куда сохраняются загруженные файлы */
    private val filesDir = dataManager.filesDir

    private val dbHelper: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(context).docsDatabase

    /**
     * Находит имеющийся документ совпадающий с новым по хэшу.
     * Для нового получает отсутствующий, удаляет найденный.
     */
    protected fun getOrUpdateData(recordGUID : String, docs: List<EDocumentItem>, action: ActionSourceData) {

        // набор файлов, подлежащих удалению на сервере
        val dataToDelete = mutableListOf<EDocumentItem>()

        // Получаем список существующих в базе файлов на диске
        val localDocs: List<ReceptionDocumentEntity> = dbHelper.readAllDocumentsAtReceptionRecordGUID(recordGUID)

        // обработка существующих файлов
        for (localDoc in localDocs) {

            // находим совпадающий по хэш-сумме файл
            val newDocument = docs.firstOrNull() { it.hash == localDoc.hash }

            // если такой файл не нашли, или он отсутствует на диске
            if (newDocument == null || !isDocExists(localDoc)) {

                // удаляем старый
                // если не удалось удалить данные из БД, то ошибка
                if (!dbHelper.deleteDocument(localDoc.documentGUID)) {
                    // A local entry is removed when its hash is no longer listed or its file is
                    // missing. When the file is missing, the matching server document is not put
                    // in dataToDelete, so it is downloaded again below. A failed delete is only
                    // logged, and the loop goes on.
                    Log.e("GetDataActionHandler", "Failed to delete existing document ${localDoc.documentGUID}")

                }
            }
            else {

                // помечаем файл как неизменённый
                downloader.setFileNotChanged(localDoc.documentGUID)

                // заносим полученный документ в список на удаление, считая его актуальным
                dataToDelete.add(newDocument)
            }
        }

        // загрузка отсуствующих файлов
        docs
            // список файлов доступный к загрузке - имеющиеся удалили
            .filterNot { dataToDelete.any { fi -> fi.guid === it.guid } }
            .forEach {
                // Only documents not kept above reach here. Example: local A (hash h1) and B (h2),
                // server X (h1) and Y (h3). If A's file exists, A is kept and X goes to
                // dataToDelete. B is deleted, only Y is downloaded, and the server is asked to
                // delete X.
                var errorMessage: String? = null;

                // создаем новую запись в БД по полученному документу
                try {
                    // The entry is written in Loading state before the download starts. If the
                    // write throws, the download is skipped and the error is logged instead.
                    dbHelper.writeDocument(ReceptionDocumentEntity(
                        recordGUID,
                        it.guid,
                        it.name,
                        it.fileName,
                        it.hash,
                        null,
                        ReceptionDocumentStatus.Loading))
                }
                catch (ex: Exception) {
                    errorMessage = "Failed to add new document entry to DB: ${ex.message}"
                }

                if (errorMessage.isNullOrEmpty()) {
                    downloader.getFile(
                        GetTransferDataRequest(
                            action.ClinicId,
                            action.Barcode,
                            action.Phone,
                            it.guid
                        )
                    )
                } else {
                    // отправляем лог-сообщение на сервер
                    Log.e("GetDataActionHandler", "Get or update data failed: $errorMessage")
                    // Sent asynchronously on the IO scope, and the loop does not wait for it.
                    scope.launch {
                        try {
                            service.addToLog(
                                AddToLogRequest(
                                    medorgId,
                                    action.Barcode,
                                    action.Phone,
                                    "Error",
                                    "DownloadHelper",
                                    errorMessage
                                )
                            )
                        }
                        catch (e: Exception) {
                            Log.e("GetDataActionHandler", "Failed to send log to server: ${e.message}")
                        }
                    }
                }

                // если нужно сгенерировать уведомление о загрузке файла - вызываем соответствующий метод у потомка
                val notif = createOnNewDataNotification(it, action)

                // The notification is built for every new document, whether or not its DB entry
                // was written.
                if (notif != null) {
                    // отправляем push уведомление
                    sendPushNotification(notif)
                }
            }

        // удаляем файлы данных на сервере
        deleteDataFromServer(dataToDelete, action)
    }

    /**
     * By default no push is sent. Subclasses override this to build one.
     */
    protected open fun createOnNewDataNotification(doc: EDocumentItem, action: ActionSourceData): NotificationApp? {
        return null
    }

    /** Проверяет, что файл для указанного дока существует */
    private fun isDocExists(doc: ReceptionDocumentEntity): Boolean {
        val file = File(filesDir, doc.documentGUID)
        // A directory named with the document's GUID does not count as the file.
        return file.exists() && file.isFile
    }

    /**
     * Формирует запрос DeleteTransferData для указанных файлов.
     */
    private fun deleteDataFromServer(list: List<EDocumentItem>, actionSource: ActionSourceData) {
        if (list.isEmpty()) return
        // Fire-and-forget: getOrUpdateData returns before the request finishes, and a failure is
        // only logged.
        scope.launch {
            try {
                service.deleteTransferData(
                    DeleteTransferDataRequest(
                        actionSource.ClinicId,
                        actionSource.Barcode,
                        actionSource.Phone,
                        list.map { it.guid }
                    )
                )
            }
            catch (e: Exception) {
                Log.e("GetDataActionHandler", "Failed to delete data from server: ${e.message}")
            }
        }
    }
}
