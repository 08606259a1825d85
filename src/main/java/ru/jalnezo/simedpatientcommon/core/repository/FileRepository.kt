/*
 * Reconciles reception documents listed in the docs database with files in the app's files
 * directory, then downloads the ones still missing. fetch runs in one IO coroutine. It first moves
 * files from a stored legacy path into filesDir, named by document GUID. It marks documents whose
 * file is already there as Success and collects the rest. buildLoadList then pairs each collected
 * document with a user barcode so DownloadHelper can request it. Last, documents in Error status
 * go back to Success when their file's MD5 matches the stored hash.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

/**
 * Класс управления файлами
 */
class FileRepository(context: Context) {
    private val db = ApplicationDataManager.getInstance(context).database
    private val docDB = ApplicationDataManager.getInstance(context).docsDatabase
    private val filesDir = ApplicationDataManager.getInstance(context).filesDir
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(context)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val downloader = DownloadHelper(context)
    private val TAG = "FileRepository"

    /**
     * Загрузка незагруженных документов и восстановление статуса документов с ошибкой
     */
    fun fetch() {
        // fetch returns at once. The load phase and the repair phase run one after the other in
        // this coroutine, and the repair phase still runs when the load phase throws, because that
        // exception is caught.
        scope.launch {
            try {
                val loadList = mutableListOf<ReceptionDocumentEntity>()
                for (doc in docDB.notLoadedDocuments) {
                    val legacyFile = doc.documentPath?.let { File(it) }
                    val docFile = File(filesDir, doc.documentGUID)
                    // The file is copied with overwrite before the original is deleted, so if
                    // copying throws, the legacy file stays in place and the document is only
                    // marked Error.
                    if (legacyFile?.exists() == true && legacyFile.isFile) {
                        try {
                            legacyFile.copyTo(docFile, true)
                            legacyFile.delete()
                            doc.status = ReceptionDocumentStatus.Success
                            doc.documentPath = null
                            docDB.updateDocument(doc, doc.documentGUID)
                        } catch (e: Exception) {
                            docDB.setDocumentStatus(doc.documentGUID, ReceptionDocumentStatus.Error)
                        }
                    } else if (docFile.exists()) {
                        docDB.setDocumentStatus(
                            doc.documentGUID,
                            ReceptionDocumentStatus.Success
                        )
                    } else {
                        loadList.add(doc)
                    }
                }

                if (loadList.isNotEmpty()) {
                    // A null phone makes the later !! throw inside the outer try, which skips all
                    // downloads and goes to the logging catch.
                    val usersPhone = db.getMainUser().Phone
                    // Each pair is (barcode, document). A document matched for several users
                    // appears once per user, so it can be requested more than once.
                    for (file in buildLoadList(loadList)) {
                        downloader.getFile(
                            GetTransferDataRequest(
                                medorgId = medorgId,
                                barcode = file.first,
                                phone = usersPhone!!,
                                fileId = file.second.documentGUID
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // The remote log runs in its own coroutine with its errors swallowed, so a failed
                // report never delays or stops the repair phase.
                scope.launch {
                    try {
                        val user = db.getMainUser()
                        service.addToLog(
                            AddToLogRequest(
                                medorgId = medorgId,
                                barcode = db.getUserBarcode(
                                    medorgId,
                                    user.PatientId,
                                ),
                                phone = user.Phone,
                                logType = "Error",
                                module = "FileRepository",
                                message = "Failed to load files: ${e.message}"
                            )
                        )
                    } catch (_: Exception) {
                    }
                }
                Log.e(TAG, "Failed to load files: ${e.message}")
            }
            try {
                for (doc in docDB.getDocumentsWithStatus(ReceptionDocumentStatus.Error)) {
                    val file = File(filesDir, doc.documentGUID)
                    // getFileMD5 returns null for a path that exists but is not a regular file,
                    // and a null digest only equals a null hash.
                    if (file.exists() && getFileMD5(file).equals(doc.hash, true)) {
                        docDB.setDocumentStatus(
                            doc.documentGUID,
                            ReceptionDocumentStatus.Success
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to repair files: ${e.message}")
            }
        }
    }

    /**
     * Matches documents to user barcodes. For each user, a contract GUID equal to some document's
     * receptionRecordGUID pairs only the first such document and skips the server call. Otherwise
     * the user's records are fetched, and every document is paired whose receptionRecordGUID
     * equals an entry's internetEntryGUID, or which is among that entry's locally stored signed
     * documents.
     */
    private suspend fun buildLoadList(files: List<ReceptionDocumentEntity>): List<Pair<String, ReceptionDocumentEntity>> {
        val usersPhone = db.getMainUser().Phone
        val result = mutableListOf<Pair<String, ReceptionDocumentEntity>>()
        val foundFiles = mutableSetOf<String>()
        for (user in db.getUserBarcodes()) {
            val uiid = db.getUserContractGUID(user.first)
            // Check for unique contractGUID
            if (uiid != null) {
                val file = files.firstOrNull { it.receptionRecordGUID == uiid }
                if (file != null) {
                    result.add(Pair(user.second, file))
                    foundFiles.add(file.documentGUID)
                    continue
                }
            }

            // Look up the user's records by internetEntryGUID
            val records =
                service.getUserRecords(
                    ReceptionRecordsRequest(
                        medorgId,
                        0,
                        user.second,
                        usersPhone!!
                    )
                )
            // Unlike the contract-GUID path, this loop can pair several documents with the same
            // user.
            for (file in files) {
                if (records.history.firstOrNull {
                        file.receptionRecordGUID == it.internetEntryGUID ||
                                db.getReceptionSignedDocuments(it.internetEntryGUID)?.any { doc -> doc.documentGUID == file.documentGUID } == true
                    } != null
                ) {
                    result.add(Pair(user.second, file))
                    foundFiles.add(file.documentGUID)
                }
            }
        }
        // foundFiles holds distinct GUIDs, so a document found for two users counts once. With 5
        // documents and 3 distinct GUIDs found, it logs 2, and those 2 become Error until a later
        // fetch.
        if (files.size != foundFiles.size) {
            Log.e(TAG, "Failed to identify ${files.size - foundFiles.size} documents")
            for (doc in files.filter { file -> !foundFiles.any { file.documentGUID == it } }) {
                docDB.setDocumentStatus(doc.documentGUID, ReceptionDocumentStatus.Error)
            }
        }
        return result
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun getFileMD5(file: File): String? {
        if (!file.isFile) {
            return null
        }
        try {
            val md = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    md.update(buffer, 0, bytesRead)
                }
            }
            // The digest is returned as Base64 text, not hex, so doc.hash must use the same
            // encoding to match.
            return Base64.encode(md.digest())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get md5 of file: ${e.message}")
            return null
        }
    }
}
