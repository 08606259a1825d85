/*
 * Downloads one document's transferred data in the background under WorkManager. doWork first
 * checks that the GUID maps to a single local database record. It then fetches the Base64 payload
 * through getTransferData, which retries, decodes it into a file named by the GUID under filesDir,
 * and asks the server to drop its copy. The document status in the database is set to Success or
 * Error from the outcome, and the finally block broadcasts the GUID afterwards. getForegroundInfo
 * builds the notification used when the work runs in the foreground.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.delay

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

class DataDownloaderWorker(appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {
    /**
     * service, db and filesDir are resolved once per worker instance from the application context
     * and shared by doWork and the helpers.
     */
    private val service = ApiClient.getService(appContext)
    private val db = ApplicationDataManager.getInstance(appContext).docsDatabase
    private val filesDir = ApplicationDataManager.getInstance(appContext).filesDir

    companion object {
        // Ключи для параметров запроса
        const val PARAM_MEDORG_ID = "medorgId"
        const val PARAM_GUID = "guid"
        const val PARAM_BARCODE = "barcode"
        const val PARAM_PHONE = "phone"
    }

    override suspend fun doWork(): Result {
        // A missing GUID fails before the try block is entered, so no status changes and no
        // broadcast is sent. Without input, medorgId defaults to 0 and barcode and phone to empty
        // strings.
        val docGUID = inputData.getString(PARAM_GUID) ?: return Result.failure()
        val medorgId = inputData.getInt(PARAM_MEDORG_ID, 0)
        val barcode = inputData.getString(PARAM_BARCODE) ?: ""
        val phone = inputData.getString(PARAM_PHONE) ?: ""
        // Becomes true only after the file has been written and closed. The catch block uses it to
        // tell a failure after the write apart from a failed download.
        var fileWritten = false

        try {
            // если документ не найден в БД или их несколько, то значит он удален, завершить с ошибкой
            val doc = db.getDocumentByGUID(docGUID)
            if (doc == null) {
                // The count only chooses the exception message. The exception goes to the catch
                // block, where fileWritten is still false, so the document ends up with status
                // Error.
                throw Exception(
                    if (db.getDocumentCountForGUID(docGUID) == 0) "Document $docGUID is not found in DB"
                    else "Multiple copies of document $docGUID found in DB"
                )
            }
            val request = GetTransferDataRequest(medorgId, barcode, phone, docGUID);
            val result = getTransferData(request)

            // раскодировать файл и записать
            val data = Base64.decode(result.data, Base64.DEFAULT)
            // The file is named by the bare GUID. If the file already exists, createNewFile leaves
            // it alone and FileOutputStream then truncates it, so a rerun overwrites older
            // content.
            val file = File(filesDir, docGUID)
            file.createNewFile()
            val fos = FileOutputStream(file)
            // use closes the stream even when write throws. That exception reaches the outer catch
            // with fileWritten still false.
            fos.use {
                it.write(data)
                it.flush()
            }
            fileWritten = true

            // удалить файл с сервера
            try {
                // Deleting the server copy is best effort: a failure is only logged, and the
                // download still counts as successful.
                service.deleteTransferData(DeleteTransferDataRequest(
                    request.medorgId, request.barcode, request.phone, listOf(docGUID)))
            }
            catch (e: Exception) {
                Log.e("Downloader", "Failed to delete transfer data $docGUID: ${e.message}")
            }

            // загрузка успешно завершена
            Log.i("Downloader", "File successfully loaded: $docGUID")
            // If this update throws, the outer catch runs with fileWritten true and sets Success
            // again.
            db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Success)

            // успешно завершить загрузку
            return Result.success()
        }
        catch (e: Exception) {
            // The server log call comes first, and any error from it is swallowed so that the
            // status update below still runs.
            try {
                service.addToLog(
                    AddToLogRequest(
                        medorgId, barcode, phone, "Error", "DownloadHelper",
                        "Failed to download file: ${e.message}"
                    )
                )
            }
            catch (e: Exception) {
                // ошибка отправки лога игнорируется
            }
            // If the file for this GUID was fully written in this run despite the error, the
            // document is still marked Success.
            val file = File(filesDir, docGUID)
            if (fileWritten && file.exists()) {
                Log.e("Downloader", "File loaded but considered failed: $docGUID")
                db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Success)
                return Result.success()
            }
            Log.e("Downloader", "Failed to download data ${inputData.getString(PARAM_GUID) ?: ""}: ${e.message}")
            db.setDocumentStatus(docGUID, ReceptionDocumentStatus.Error)
            return Result.failure()
        }
        finally {
            // Runs after every return from the try or catch blocks, whether the work succeeded or
            // failed. The intent carries only the GUID, so receivers must read the outcome from
            // the database.
            sendFileLoaded(docGUID)
        }
    }

    /**
     * Calls service.getTransferData up to maxTries times with linearly growing waits. With the
     * defaults it sleeps 3000 ms after the first failure, 6000 ms after the second and 9000 ms
     * after the third, about 18 s in all before giving up.
     */
    private suspend fun getTransferData(
        request: GetTransferDataRequest,
        maxTries: Int = 3,
        minDelay: Long = 3000
    ): GetTransferDataResponse {
        // TODO: получать локальные настройки из БД чтобы знать лимит попыток и временной интервал
        // TODO: загрузка в несколько потоков?
        for (i in 1..maxTries) {
            try {
                return service.getTransferData(request)
            }
            catch (e: HttpException) {
                // A 404 aborts at once with no further tries. The exception thrown here is not
                // caught by the sibling catch below. Other HTTP codes and other exceptions are
                // logged and retried.
                if (e.code() == 404) {
                    throw Exception("\u0424\u0430\u0439\u043b ${request.dataGUID} \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435.")
                }
                else {
                    Log.e("Downloader", "HTTP exception: ${e.code()}, ${e.message}")
                }
            }
            catch (e: Exception) {
                Log.e("Downloader", "Failed to get transfer data: ${e.message}")
            }
            // задержка перед повторной попыткой
            delay(minDelay * i)
        }
        // Reached only after every attempt has failed with something other than a 404.
        throw Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b.")
    }

    private fun sendFileLoaded(docGUID: String) {
        val intent = Intent("ru.jalnezo.simedpatientcommon.FILE_LOADED")
        intent.putExtra("id", docGUID)
        // Setting the package limits delivery to receivers inside this application.
        intent.`package` = applicationContext.packageName
        applicationContext.sendBroadcast(intent)
    }

    /**
     * Supplies the notification WorkManager shows while this work runs in the foreground. The
     * title and content are fixed strings.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = createNotification("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432",
            "\u0418\u0434\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435.")
        val notificationId = 0

        return ForegroundInfo(notificationId, notification)
    }

    private fun createNotification(title: String, content: String): Notification
    {

        // medorgId comes from the same input key as in doWork, with 0 if it is absent. The
        // timestamp is the current time from DateTimeHelper as a string, and the other arguments
        // are fixed values.
        val notification = NotificationApp(
            inputData.getInt(PARAM_MEDORG_ID, 0),
            0,
            title,
            content,
            DateTimeHelper().setDateTimeNowWithoutTimeZone().toString(),
            null,
            false,
            false,
            NotificationType.Notification,
            "Downloader",
            0,
            0,
            "",
            false,
            0,
            0
        )

        return PushNotificationHelper(applicationContext).build(notification,false, false)
    }
}
