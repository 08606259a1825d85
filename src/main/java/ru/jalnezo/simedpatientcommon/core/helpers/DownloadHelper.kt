package ru.jalnezo.simedpatientcommon.core.helpers

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

/**
 * Загрузка файлов документов с сервера через DataDownloaderWorker.
 */
class DownloadHelper(context: Context) {
    // Берётся при первой загрузке, а не при создании обработчиков действий
    private val workManager by lazy { WorkManager.getInstance(context) }
    private val docsDatabase = ApplicationDataManager.getInstance(context).docsDatabase

    /**
     * Ставит загрузку файла в очередь. Одна загрузка на GUID: пока она не закончена, повторная
     * не ставится. Статус документа и FILE_LOADED выставляет сам worker.
     */
    fun getFile(request: GetTransferDataRequest) {
        val work = OneTimeWorkRequestBuilder<DataDownloaderWorker>()
            .setInputData(
                workDataOf(
                    DataDownloaderWorker.PARAM_MEDORG_ID to request.medorgId,
                    DataDownloaderWorker.PARAM_GUID to request.dataGUID,
                    DataDownloaderWorker.PARAM_BARCODE to request.barcode,
                    DataDownloaderWorker.PARAM_PHONE to request.phone
                )
            )
            .build()
        workManager.enqueueUniqueWork(request.dataGUID, ExistingWorkPolicy.KEEP, work)
    }

    /** Локальный файл совпадает с серверным: загружать не нужно, документ готов. */
    fun setFileNotChanged(guid: String) {
        docsDatabase.setDocumentStatus(guid, ReceptionDocumentStatus.Success)
    }
}
