/*
 * Base view model that gives subclasses the API service, the local database and the clinic id, all
 * read at construction. It looks up patient barcodes and the main user's phone from the database,
 * and sends error messages to the server log in the background.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest

open class BaseViewModel(application: Application): AndroidViewModel(application) {
    /**
     * The IO dispatcher keeps network calls off the main thread; this scope is not viewModelScope,
     * and nothing here cancels it.
     */
    protected val scope = CoroutineScope(Dispatchers.IO)
    val service = ApiClient.getService(application)
    val db = ApplicationDataManager.getInstance(application).database
    val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    fun getUserBarcode(patientId: Int): String = db.getUserBarcode(medorgId, patientId) ?: ""

    fun getUserIdByBarcode(barcode: String) = db.getUserIdByBarcode(medorgId, barcode)

    open fun getMainUserBarcode(): String {
        try {
            // A null main user or a null barcode throws, and the catch turns that into an empty
            // string.
            return db.getUserBarcode(medorgId, db.mainUser.PatientId)!!
        } catch (e: Exception) {
            return ""
        }
    }

    fun getMainUserPhone() = db.mainUser?.Phone ?: ""

    /**
     * Отправка широковещательного сообщения
     * @param action Действие
     */
    fun sendBroadcast(action: String) {
        val context = getApplication<Application>()
        val intent = Intent(action)
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    open fun registerReceivers() { }

    open fun unregisterReceivers() { }

    /**
     * добавляем сообщение об ошибке в лог
     * @param message сообщение
     * @param source источник
     */
    fun addMessageToErrorLog(message: String, source: String = "Application") {
        // Any failure, including in the log request itself, is dropped without a trace.
        scope.launch {
            try {
                val mainUserPhone = getMainUserPhone()
                val mainUserBarcode = getMainUserBarcode()
                val request = AddToLogRequest(medorgId, mainUserBarcode,
                    mainUserPhone, "Error", source, message)
                service.addToLog(request)
            } catch (_: Exception) {

            }
        }
    }
}
