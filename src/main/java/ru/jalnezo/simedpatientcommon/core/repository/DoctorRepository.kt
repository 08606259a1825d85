/*
 * Mirrors the server's doctor list for the clinic into the local database, then mirrors each
 * branch's doctor links. Calling fetch returns at once, and the work runs on a coroutine on the IO
 * dispatcher. It first syncs doctors, then fetches the clinic's branches and syncs each branch's
 * links in turn. The database, API service and clinic id are set up once at construction and
 * shared by every call.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

class DoctorRepository(context: Context) {
    private val db: DBHelper = ApplicationDataManager.getInstance(context).database
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service: ApiService = ApiClient.getService(context)
    /**
     * The clinic id is read once here, and each fetch uses it for both the doctor list and the
     * branch request.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    fun fetch() {
        scope.launch {
            try {
                val rsp = service.getSpecialities(medorgId)
                val dbDoctors = db.getDoctors()
                val idSet = rsp.map { it.id }.toHashSet()
                // If getDoctors returns null, this throws, the catch below logs it, and nothing
                // further is synced.
                dbDoctors!!.forEach {
                    if (it.id !in idSet) {
                        db.removeDoctor(it.id)
                    }
                }
                rsp.forEach { 
                    val d = dbDoctors.find { doctor -> doctor.id == it.id }
                    if (d == null) {
                        db.addDoctor(it)
                    } else if (d != it) {
                        db.updateDoctor(it)
                    }
                }

                // --- Process Doctor-Branch relations ---
                val req = GetMobileAppDataRequest(medorgId)
                val branchRsp = service.getMobileAppData(req)

                for (branch in branchRsp.medOrganizationData.branches) {
                    val dbBranchDoctors = db.getBranchDoctors(branch.branchId)
                    val branchRsp2 = service.getSpecialities(branch.medorgId, branch.branchId)
                    val idSet2 = branchRsp2.map { it.id }.toHashSet()
                    dbBranchDoctors!!.forEach { doctor ->
                        if (!idSet2.remove(doctor.id)) {
                            db.removeDoctorBranch(doctor.id, branch.branchId)
                        }
                    }
                    idSet2.forEach { db.addDoctorBranch(it, branch.branchId) }
                }
            } catch (e: Exception) {
                Log.e("DoctorRepository", "Failed to fetch doctors: $e")
            }
        }
    }
}
