/*
 * Keeps the list of insurance organizations for the clinic. The list starts from the copy in the
 * local database. fetch() asks the server for a fresh list on a background coroutine, brings the
 * database table in line with it, and then publishes the server list. Callers read the companies,
 * isLoading and error StateFlows, and must get the object through getInstance because the
 * constructor is private.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetInsuranceOrganizationsRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization

/**
 * Хранилище всех страховых организаций
 */
class InsuranceOrganizationsRepository private constructor(context: Context) {
    companion object {
        /**
         * The context from the first call is kept for the life of the object, and later calls
         * ignore the context they pass.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: InsuranceOrganizationsRepository? = null
        fun getInstance(context: Context): InsuranceOrganizationsRepository {
            // The check is repeated inside the lock so that two threads which both pass the outer
            // check still build only one repository.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = InsuranceOrganizationsRepository(context)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * All database and network work in fetch runs on the IO dispatcher, off the thread that called
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val service: ApiService = ApiClient.getService(context)

    private val db: DBHelper = ApplicationDataManager.getInstance(context).database

    /**
     * The clinic id is read once here and then used for both the barcode lookup and the server
     * request.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * The initial value is read from the database when the repository is built, so observers see
     * the cached list before any fetch finishes.
     */
    private val _companies = MutableStateFlow(db.insuranceOrganizations)
    val companies: StateFlow<List<InsuranceOrganization>> = _companies.asStateFlow()

    /**
     * Holds the text of the last failure and is set only when a fetch throws.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Получить актуальный список страховых компаний
     */
    fun fetch() {
        // A call made while a fetch is still running returns at once. The finally block clears the
        // flag, so a failed fetch does not block later calls.
        if (_isLoading.value) {
            return
        } else {
            _isLoading.value = true
        }

        scope.launch {
            try {
                // Получить главного пользователя
                val mainUser = db.mainUser

                // With no main user, nothing is requested and companies keeps its current value.
                if (mainUser != null) {
                    // Получить штрихкод пользователя
                    val barcode = db.getUserBarcode(medorgId, mainUser.PatientId)
                    // Получить страховые компании в базе данных
                    val dbInsuranceOrganizations = db.insuranceOrganizations

                    // Сформировать запрос страховых компаний
                    val getInsuranceOrganizationsRequest = GetInsuranceOrganizationsRequest(
                        medorgId, barcode, mainUser.Phone
                    )

                    // Получить страховые компании с сервера
                    val response = service.getInsuranceOrganizations(getInsuranceOrganizationsRequest)

                    // Список страховых компаний, полученных по http
                    val httpInsuranceOrganizations = response.insuranceOrganizations
                    // Each database row whose id is removed from this set has a server match. The
                    // ids left over are new. For example, server ids 1, 2, 3 and database ids 2, 4
                    // give: 2 updated if it differs, 4 removed, 1 and 3 added. Duplicate server
                    // ids collapse to one, and find takes the first match.
                    val ids = httpInsuranceOrganizations.map { insuranceOrganization -> insuranceOrganization.id }.toHashSet()

                    // Удаление и обновление данных в БД
                    dbInsuranceOrganizations.forEach { dbItem ->
                        val isHave = ids.remove(dbItem.id)

                        if (isHave) {
                            val httpItem = httpInsuranceOrganizations.find { httpItem -> httpItem.id == dbItem.id }
                            // A row that equals its server copy is not written again.
                            if (httpItem != null && httpItem != dbItem) {
                                // Обновление данных для страховой компании
                                db.updateInsuranceOrganization(httpItem)
                            }
                        } else {
                            // Удаление данных страховой компании
                            db.removeInsuranceOrganization(dbItem)
                        }
                    }

                    // Добавление данных в БД
                    ids.forEach { id ->
                        val httpItem = httpInsuranceOrganizations.find { httpItem -> httpItem.id == id }
                        if (httpItem != null) {
                            // Добавление данных для страховой компании
                            db.addInsuranceOrganization(httpItem)
                        }
                    }

                    // Observers get the server list as received, not a fresh read from the
                    // database.
                    _companies.value = httpInsuranceOrganizations
                }
            } catch (ex: Exception) {
                // Only the message is kept, or the exception's text when it has none.
                _error.value = ex.message ?: ex.toString()
            } finally {
                // This runs after success, after failure, and when there is no main user.
                _isLoading.value = false
            }
        }
    }
}
