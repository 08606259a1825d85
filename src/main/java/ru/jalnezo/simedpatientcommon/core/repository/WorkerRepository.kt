/*
 * Syncs a clinic branch's workers from the API into the local database on an IO coroutine, without
 * publishing any state. Only workers with at least one doctor profile are kept. Stored workers
 * that are missing from the response are handled by branchId: a nonzero branchId drops only that
 * branch link, while zero deletes the worker and its branch links. Each kept worker then gets its
 * branch links added, its row inserted or edited, and its doctor links matched to the response.
 * Any exception stops the sync and is logged.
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
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest

class WorkerRepository(context: Context) {
    val TAG = "WorkerRepository"
    val db = ApplicationDataManager.getInstance(context).database
    val scope = CoroutineScope(Dispatchers.IO)
    val service = ApiClient.getService(context)
    val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    fun fetch(branchId: Int) {
        scope.launch {
            try {
                val rsp = service.getWorkers(
                    MedorgInfoRequest(medorgId, branchId)
                )

                // We must not add workers without doctor profile.
                val validWorkers = rsp.workers.filter { it.doctors.isNullOrEmpty() == false }
                // Ids of the kept workers, used to decide which stored workers are stale.
                val validIdRequest = validWorkers.map { it.workerId }.toSet()

                // Workers missing from the response lose the branch link, or are removed entirely when no branch is given
                val oldIds = db.workerHashSet
                // Checks every stored worker id, not just those tied to this branch. With branchId
                // 5, a stored worker absent from the response loses only its link to branch 5.
                for (oldId in oldIds) {
                    if (!validIdRequest.contains(oldId)) {
                        if (branchId != 0) {
                            db.removeWorkerBranch(oldId, branchId)
                        } else {
                            db.removeWorkerBranch(oldId)
                            db.removeWorker(oldId)
                        }
                    }
                }

                for (worker in validWorkers) {
                    // Adds a link for every branch the worker lists, on each fetch, without
                    // checking the stored links first.
                    worker.branchIDs?.forEach { id ->
                        db.addWorkerBranch(worker.workerId, id)
                    }

                    val o = db.getWorker(worker.workerId)
                    if (o == null)
                        db.addWorker(worker)
                    else {
                        if (worker != o) {
                            db.editWorker(worker)
                        }
                    }

                    // Holds the stored doctor ids; ids also in the request are taken out, and
                    // whatever remains is deleted after the loop. Example: stored {10,11}, request
                    // {11,12} gives 12 added and 10 removed.
                    val hashSet = db.getWorkerDoctor(worker.workerId).map { it.id }.toHashSet()
                    val hashSetReq = worker.doctors.map { it.id }.toHashSet()

                    for (id in hashSetReq)
                        if (hashSet.remove(id))
                            continue
                        else
                            db.addWorkerDoctor(worker.workerId, id)
                    for (id in hashSet)
                        db.removeWorkerDoctor(worker.workerId, id)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch and update workers: $e")
            }
        }
    }
}
