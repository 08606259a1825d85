/*
 * Tracks the state of one open reception document and copies document files into the public
 * Downloads folder. Documents are stored as files named by their documentGUID under the
 * application files directory, and their download status comes from the documents database.
 * openDocument and reloadCurrentDocument turn file presence and status into the file, isLoading
 * and error flows. The save methods check that status and the isSaving flag, then run _saveFile in
 * the base scope, which writes through FileHelper according to SDK level and reports back through
 * a listener.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper

class DocumentViewModel(application: Application) : BaseViewModel(application) {
    companion object{
        const val DOCUMENT_FILE_MISSING = "ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"
    }

    private val TAG = "DocumentViewModel"
    /**
     * A document counts as downloaded only when File(filesDir, documentGUID) exists.
     */
    internal val filesDir = File(ApplicationDataManager.getInstance(application).filesDir)

    private val _file: MutableStateFlow<File?> = MutableStateFlow(null)
    val file: StateFlow<File?> = _file.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _isSaving = MutableStateFlow(false)

    val error: StateFlow<String?> = _error.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private var docDB: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(application).docsDatabase
    /**
     * A plain field, not a flow; reset clears it, so the next openDocument call is never skipped
     * as a duplicate.
     */
    private var _currentDoc: ReceptionDocumentEntity? = null

    fun openDocument(doc: ReceptionDocumentEntity, userId: Int) {
        // Opening the same GUID again does nothing, so refreshing that document's state needs
        // reloadCurrentDocument instead.
        if (doc.documentGUID == _currentDoc?.documentGUID)
            return

        _currentDoc = doc
        if (getCurrentDocStatus() == ReceptionDocumentStatus.Unknown) {
            _isLoading.value = false
            _error.value = "Невозможно загрузить файл. Попробуйте обновить данные."
        } else {
            reloadCurrentDocument()
        }
    }

    fun reloadCurrentDocument() {
        _currentDoc?.let {
            val docFile = File(filesDir, it.documentGUID)
            // An existing file wins over any database status, so a file already on disk is shown
            // even when its status is Error.
            if (docFile.exists()) {
                _file.value = docFile
                _isLoading.value = false
                _error.value = null
            } else if (getCurrentDocStatus() == ReceptionDocumentStatus.Error) {
                _isLoading.value = false
                _error.value =
                    "Не удалось загрузить документ. Попробуйте запросить его повторно."
            } else {
                // With no file and no Error status, isLoading stays true until a later call finds
                // the file or the Error status.
                _isLoading.value = true
            }
        }
    }

    fun reset() {
        _file.value = null
        _error.value = null
        _isSaving.value = false
        _isLoading.value = false
        _currentDoc = null
    }


    fun getCurrentDocId() = _currentDoc?.documentGUID
    /**
     * Returns null when no document is open.
     */
    private fun getCurrentDocStatus() = _currentDoc?.let { docDB.getDocumentStatus(it.documentGUID) }


    fun saveFile(doc: ReceptionDocumentEntity, userId: Int, activity: Activity) {
        // The status is read for the document passed in, not the current one.
        val status = docDB.getDocumentStatus(doc.documentGUID)
        // A save in progress or a Loading status asks the user to wait, and any status other than
        // Success refuses the save.
        if (_isSaving.value || status == ReceptionDocumentStatus.Loading) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG)
                    .show()
            }
            return
        } else if (status != ReceptionDocumentStatus.Success) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Невозможно загрузить документ. Попробуйте запросить его заново.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        // This is set before launching, so a second tap hits the guard above; the callback or the
        // catch clears it.
        _isSaving.value = true
        scope.launch {
            try {
                val file = File(filesDir, doc.documentGUID)
                _saveFile(file, doc.fileName, activity, false, true) { _isSaving.value = false }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Не удалось загрузить файл: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                _isSaving.value = false
            }
        }
    }

    fun saveCurrentFile(activity: Activity) {
        if (_isSaving.value) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG)
                    .show()
            }
            return
        }
            // Does nothing when no document is open. Unlike saveFile, it skips the status check
            // and opens the saved file afterwards.
            _currentDoc?.let{
                _isSaving.value = true
                scope.launch {
                    val file = File(filesDir, it.documentGUID)
                    _saveFile(file, it.fileName, activity, true, true) { _isSaving.value = false }
                }
            }
    }

    private fun _saveFile(
        file: File,
        fileName: String,
        activity: Activity,
        openOnCompletion: Boolean,
        showErrors: Boolean,
        callback: (() -> Unit)? = null
    ): Boolean {
        // Toasts go to the UI thread because _saveFile runs inside coroutines. With showErrors
        // false, every message is muted, including the success message.
        fun makeToast(message: String) {
            if (showErrors) {
                activity.runOnUiThread {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Keeps the catch below from showing a second failure toast after the listener has already
        // reported the result.
        var reported = false
        // Receives the saved Uri or null. It runs the callback first, then shows a toast, then
        // opens a PDF chooser only on success with openOnCompletion.
        val onSaveListener = { result: Uri? ->
            reported = true
            callback?.let { it() }
            makeToast(if (result == null) "Не удалось загрузить файл" else "Файл сохранён в папку \"Загрузки\"")

            if(openOnCompletion && result != null) {
                try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The authority is the package name plus .fileprovider, so a matching
                        // FileProvider must cover filesDir. The private file is shared here, not
                        // the copy in Downloads.
                        val uri: Uri = FileProvider.getUriForFile(
                            activity,
                            activity.packageName + ".fileprovider",
                            file)
                        intent.setDataAndType(
                            uri,
                            "application/pdf"
                        )
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
                        val chooserIntent = Intent.createChooser(intent, "Открыть файл")
                        activity.startActivity(chooserIntent)
                } catch (e: ActivityNotFoundException) {
                    makeToast("Не установлено приложение для просмотра PDF файлов")
                } catch (e: Exception) {
                    makeToast("Не удалось открыть файл")
                }
            }
        }

        try {
            // Android 10 (SDK 29) and newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 onward, the result counts as success only when a Uri comes back.
                val uri = FileHelper.saveBytesInDownloadFolder(
                    getApplication(),
                    file.readBytes(),
                    "application/pdf",
                    fileName,
                    onSaveListener
                )
                // This return skips the trailing callback, so on this path isSaving is cleared
                // only through onSaveListener.
                return uri != null

            }

            // Before Android 10, the write goes straight to the public Downloads directory, and
            // only if the permission check passes. The resulting File is wrapped as a file Uri for
            // the listener.
            if (FileHelper.checkPermissions(activity)) {
                FileHelper.writeFile(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ),
                    file.readBytes(),
                    fileName,
                    { onSaveListener(if(it != null) Uri.fromFile(it) else null) },
                    false
                )
                // Returns true as soon as writeFile returns.
                return true
            }
        } catch (ignore: Exception) {
            // FileHelper reports its own write failure to the listener before rethrowing it.
            if (!reported) makeToast("Не удалось загрузить файл")
        }

        // Reached when the permission check fails or an exception was caught, so the caller's flag
        // is still cleared.
        callback?.let { it() }
        return false
    }


    fun saveAllDocuments(
        docs: List<ReceptionDocumentEntity>,
        userId: Int,
        activity: Activity
    ) {
        // Unlike the one in _saveFile, this toast is never muted. The summary messages replace the
        // per-file ones that are turned off below.
        fun makeToast(message: String) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }

        _isSaving.value = true
        scope.launch {
            var allSaved = true
            for (doc in docs) {
                try {
                    val file = File(filesDir, doc.documentGUID)
                    // A missing local file makes readBytes throw inside _saveFile, which catches
                    // it and returns false. That file then counts as unsaved instead of stopping
                    // the loop. Example: with three documents where the second fails, one failure
                    // toast appears, the third is still saved, and the success toast is skipped.
                    if(!_saveFile(file, doc.fileName, activity, false, false)) {
                        allSaved = false
                        makeToast("Невозможно сохранить файлы")
                    }
                } catch (e: Exception) {
                    makeToast("Невозможно сохранить файлы")
                    // An exception ends the loop, so later documents are not attempted.
                    return@launch
                }
            }
            if (allSaved) makeToast("Сохранено в папку \"Загрузки\"")
        }.invokeOnCompletion {
            // Runs on normal completion, early return or cancellation, so isSaving is cleared on
            // every path.
            _isSaving.value = false
        }
    }
}
