/*
 * Keeps a case-insensitively name-sorted list of services in a StateFlow, first filled from the
 * local database and then replaced by fetch. fetch runs on an IO coroutine and matches the
 * server's list against stored rows by id: changed rows are updated, new ones added, and ids the
 * server no longer returns are deleted. If any step throws, the error is logged and the flow keeps
 * its previous value. getService reads a doctor's services straight from the database, not from
 * the flow.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

class ServiceRepository(context: Context) {
    private val db = ApplicationDataManager.getInstance(context).database
    private val apiService = ApiClient.getService(context)
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    private val _service = MutableStateFlow(
        db.services.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    )
    val service = _service.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    fun fetch() {
        scope.launch {
            try {
                val srvList = apiService.getAllServices(medorgId)

                val dbList = db.services
                // Starts with every stored id, and each id the server returns is removed from it,
                // so only stale ids are left for deletion below. Example: stored {1,2,3}, server
                // {2,4} gives 2 updated if different, 4 added, and 1 and 3 removed.
                val dbSet = dbList.map { it.id }.toHashSet()

                for (srv in srvList)
                    if (dbSet.remove(srv.id)) {
                        val o = dbList.firstOrNull { it.id == srv.id }
                        // Compares with ServiceModel equals, so a write happens only when the
                        // stored record differs.
                        if (o != srv) {
                            db.updateService(srv)
                        }
                    } else
                        db.addService(srv)

                for (id in dbSet)
                    db.removeService(id)

                // The server list is published, not a fresh read of the database.
                _service.value = srvList.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            } catch (e: Exception) {
                Log.e("ServiceRepository", "Failed to load services: $e")
            }
        }
    }

    fun getService(doctorId: Int): ArrayList<ServiceModel> {
        return db.getServiceDoctor(doctorId)
    }
}
