/*
 * Keeps a process-wide list of clinics with their branches, published as state flows, plus an
 * in-memory cache of decoded branch map images. fetch first publishes the clinics stored in the
 * local database. It then requests the configured clinic from the server, saves it when it is new
 * or has changed, and publishes it as the only clinic. The lookup methods and getBranchMapImage
 * read whatever fetch last published, so they find nothing until the database or the server has
 * supplied data.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.helpers.get

/**
 * Instances come only from getInstance, so every caller shares the same flows and image cache.
 */
class ClinicRepository private constructor(context: Context) {

    private val TAG = "ClinicRepository"

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The clinic id that fetch sends to the server.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val service = ApiClient.getService(context)
    private val db = ApplicationDataManager.getInstance(context).database

    private val _clinics = MutableStateFlow<List<MedOrganizationData>>(emptyList())
    private val _defaultClinic = MutableStateFlow<MedOrganizationData?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Keyed by (clinicId, branchId); the code here only adds entries and never removes them.
     */
    private val _mapCache = ConcurrentHashMap<Pair<Int, Int>, ImageBitmap>()
    /**
     * Redirects are off so that getBranchMapImage can follow them itself and rewrite the size
     * parameter on each hop.
     */
    private val _mapClient = OkHttpClient().newBuilder()
        .followRedirects(false)
        .build()

    val clinics: StateFlow<List<MedOrganizationData>> = _clinics.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val defaultClinic: StateFlow<MedOrganizationData?> = _defaultClinic.asStateFlow()

    fun fetch() {
        // Защита от повторного запуска, если уже грузим
        if (_isLoading.value) return

        // Set before launching, so a second call made while this one runs returns at the check
        // above.
        _isLoading.value = true

        scope.launch {
            try {
                // 1. Достаём из локальной БД
                val dbClinics = getDBClinics()
                // Database data is published first, so collectors have something to show while the
                // server request runs.
                _clinics.value = dbClinics
                _defaultClinic.value = dbClinics.firstOrNull()

                // 2. Получаем асинхорнно с сервера только текущую клинику
                val rspClinicData = service.getMobileAppData(GetMobileAppDataRequest(medorgId)).medOrganizationData
                // Each branch is given its clinic's id before the clinic is compared or saved.
                rspClinicData.branches.forEach{
                    it.medorgId = rspClinicData.medOrgId
                }
                val check = dbClinics.find { it.medOrgId == rspClinicData.medOrgId }
                // A known clinic is rewritten only when isEquals reports a difference; an unknown
                // id is inserted.
                if(check != null)
                {
                    // 3. Сохраняем в базу
                    if(!check.isEquals(rspClinicData)) {
                        db.EditClinic(rspClinicData)
                    }
                }
                else
                {
                    db.AddClinic(rspClinicData)
                }
                // After a successful request, any other clinics read from the database drop out of
                // the published list.
                _clinics.value = listOf(rspClinicData)
                _defaultClinic.value = rspClinicData

                // 4. Успешно обновили
                _error.value = null

            } catch (e: Exception) {
                Log.e(TAG, "Failed to load clinics: $e")
                // Falls back to toString when the exception has no message, so the error flow is
                // not null after a failure.
                _error.value = e.message ?: e.toString()

            } finally {
                // Reset on success and on failure alike, so a later fetch can run again.
                _isLoading.value = false
            }
        }
    }

    /**
     * Reads all clinics, then runs one branch query per clinic and attaches the result to it.
     */
    private fun getDBClinics() : List<MedOrganizationData> =
        db.ReadClinics().onEach { x ->
            x.branches = db.ReadClinicBranches(x.medOrgId)
        }

    fun getClinic(clinicId: Int): MedOrganizationData? {
        return _clinics.value.find { it.medOrgId == clinicId }
    }

    fun getDefaultClinic_2(): MedOrganizationData? {
        return _clinics.value.getOrNull(0)
    }

    fun getBranch(clinicId: Int, branchId: Int): BranchDataModel? {
        return getClinic(clinicId)?.branches?.find { it.branchId == branchId }
    }

    suspend fun getBranchMapImage(clinicId: Int, branchId: Int): ImageBitmap? {

        // проверяем наличие в кеше
        getBranchMapCacheItem(clinicId, branchId)?.let{ return it }

        val cacheId = Pair(clinicId, branchId)
        val yandexMapUrl = getBranch(clinicId, branchId)?.yandexMapUrl
        if (yandexMapUrl.isNullOrEmpty())
            return null

        try {

            // For example, "size=450%2C300" becomes "size=600%2C450"; a URL without a size
            // parameter passes through unchanged.
            val updateYandexImageSize : (String) -> String = { imageUrl ->
                imageUrl.replace(Regex("""size=\d+%2C\d+"""), "size=600%2C450")
            }

            var response = _mapClient.get(updateYandexImageSize(yandexMapUrl))

            // Ручная обработка редиректов (до 3 попыток)
            var redirectCount = 0
            // Post-increment lets the checks at 0, 1 and 2 pass, so at most three redirects are
            // followed; after that, the last response is decoded as it is.
            while (response.isRedirect && redirectCount++ < 3) {
                val location = response.header("Location", "") ?: ""
                response.close()
                response = _mapClient.get(updateYandexImageSize(location))
            }

            // 2. Конвертируем в ImageBitmap
            val bitmap = response.use { BitmapFactory.decodeStream(it.body?.byteStream()) }

            val image = bitmap?.asImageBitmap()
            // Only successful decodes are cached, so a failed download is tried again on the next
            // call.
            image?.let {
                _mapCache[cacheId] = it
            }
            return image

        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch map image: ${e.message}")
            return null
        }
    }

    fun getBranchMapCacheItem(clinicId: Int, branchId: Int) : ImageBitmap? =
        try{
            _mapCache[Pair(clinicId, branchId)]
        } catch (e: Exception) {
            null
        }

    companion object {
        @Volatile
        private var INSTANCE: ClinicRepository? = null

        fun getInstance(context: Context): ClinicRepository {
            // Double-checked locking: only the first caller's context builds the instance, and
            // later contexts are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ClinicRepository(context).also { INSTANCE = it }
            }
        }
    }
}
