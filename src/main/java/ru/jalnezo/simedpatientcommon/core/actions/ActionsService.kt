/*
 * Polls a server for the outcome of patient actions that the app has registered, and passes each
 * finished action to a handler chosen by its type. A single instance, created through init, keeps
 * a list of pending (barcode, guid) pairs. The list is filled from the database at construction
 * and grows with each registerAction call. start launches a loop on an IO coroutine that checks
 * once at once, then waits on a shared lock for up to 30 seconds or until registerAction, wakeUp
 * or stop notifies it. Each pass groups the pending guids by barcode and sends one check request
 * per barcode. It then runs and notifies the matching handler and drops resolved guids from the
 * database and from memory.
 */
package ru.jalnezo.simedpatientcommon.core.actions

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.handlers.ActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.CancelRecordHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetMedicalDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetTaxationActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendDMSDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendIdentityDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignEGISZRefusalHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignPersonDogovorHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignReceptionDocumentHandler
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import java.util.concurrent.CopyOnWriteArrayList

public class ActionsService private constructor(context: Context) {

    private val TAG = "ActionsService"
    private val scope : CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Read once at construction and used both for looking up users by barcode and in every check
     * request.
     */
    private var medorgId : Int = DataPathDefault.clinicIdLoadFromXml(context)
    private val service : ApiService = ApiClient.getService(context)
    private val db: DBHelper = ApplicationDataManager.getInstance(context).database

    public companion object {
        const val IDENTITY_DOCUMENT_ERROR = "ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"
        const val RECEPTION_RECORD_DOCUMENTS_BROADCAST = "ru.jalnezo.reception_record_documents"
        const val SEND_IDENTITY_DOCUMENT_RESULT = "ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"
        const val SEND_DMS_DATA_RESULT = "ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"
        const val SIGN_RECEPTION_DOCUMENT_RESULT = "ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT"
        const val SIGN_CONTRACT_RESULT = "ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT"
        const val TAXATION_REQUEST_RESULT = "ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT"
        const val SIGN_EGISZ_RESULT = "ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT"

        @Volatile
        private var INSTANCE : ActionsService? = null

        /**
         * Throws NullPointerException if init has not run yet, so callers that are unsure should
         * check isInitialized first.
         */
        public fun getInstance(): ActionsService {
            return INSTANCE!!
        }

        public fun isInitialized(): Boolean {
            return INSTANCE != null
        }

        public fun init(context: Context): ActionsService {
            // Double-checked locking: the unlocked read is the fast path, and the second read
            // inside synchronized makes two concurrent first callers build only one instance. The
            // context passed on any later call is ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ActionsService(context).also { INSTANCE = it }
            }
        }
    }

    /**
     * One handler instance per response type, all built with the construction context. Response
     * types missing from this map are handled as unknown in spinOnce.
     */
    private val handlers : Map<PatientActionType, ActionHandler> = mapOf(
        Pair(PatientActionType.send_identity_data_response, SendIdentityDataHandler(context)),
        Pair(PatientActionType.sign_reception_document_response, SignReceptionDocumentHandler(context)),
        Pair(PatientActionType.sign_person_dogovor_response, SignPersonDogovorHandler(context)),
        Pair(PatientActionType.get_medical_data_response, GetMedicalDataHandler(context)),
        Pair(PatientActionType.cancel_record_response, CancelRecordHandler(context)),
        Pair(PatientActionType.send_dms_policy_response, SendDMSDataHandler(context)),
        Pair(PatientActionType.get_taxation_response, GetTaxationActionHandler(context)),
        Pair(PatientActionType.sign_egisz_refusal_response, SignEGISZRefusalHandler(context)),
    )

    /**
     * Pairs are (barcode, guid). The list is replaced as a whole rather than changed in place,
     * because += and filter build new lists. A pass that is iterating an older list therefore
     * keeps its own snapshot.
     */
    private var actionGUIDs : List<Pair<String,String>> = CopyOnWriteArrayList()
    private val lock = Object()
    /**
     * Starts true, so isRunning reports false until start is called.
     */
    private var stop : Boolean = true

    fun isRunning(): Boolean {
        return !stop
    }

    /**
     * The pair is always added to the in-memory list. It is stored in the database, and the loop
     * woken, only when the barcode maps to a known user (userId > 0). An unknown-user pair is
     * polled only for the life of this instance and is lost on reset.
     */
    fun registerAction(guid: String, barcode: String, type: PatientActionType, refGuid: String? = null) {
        synchronized(lock) {
            actionGUIDs += Pair(barcode, guid)
            val userId = db.getUserIdByBarcode(medorgId, barcode)
            if (userId > 0) {
                db.addAction(userId, guid, type, refGuid)
                Log.i(TAG, "REGISTERED ACTION ${type}: ${guid}")
                lock.notify()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            // Set under the lock and followed by notify, so a loop blocked in wait returns at
            // once, sees the flag and exits instead of sitting out the 30 seconds.
            stop = true
            lock.notify()
        }
    }

    /**
     * Each call launches a new loop coroutine through run.
     */
    fun start() {
        stop = false
        run()
    }

    fun reset() {
        synchronized(lock) {
            try {
                // Rebuilds the pending list from stored active actions. Any exception leaves the
                // current list as it was.
                val activeActions = db.getActiveActions()
                actionGUIDs =
                    activeActions
                        .map { Pair(it.first, it.second) }
            } catch (_: Exception){}
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so db and lock
     * already exist when reset runs here.
     */
    init {
        reset()
    }

    fun wakeUp() {
        synchronized(lock) {
            lock.notify()
        }
    }

    private fun waitForNewAction() {
        synchronized(lock) {
            // wait must hold the lock's monitor, hence the synchronized block. A notify sent while
            // nobody is waiting is not remembered, so that action is picked up on the next
            // timeout, at most 30 seconds later.
            lock.wait(1000 * 30)
        }
    }

    private fun run() {
        scope.launch {
            // The first pass skips waiting, so actions restored by reset are checked as soon as
            // the loop starts.
            var firstTime = true
            while (!stop) {
                if (!firstTime) {
                    waitForNewAction()
                } else {
                    firstTime = false
                }
                // Checked again after waking, because stop() ends the wait through notify.
                if (stop) {
                    break
                }
                spinOnce()
            }
        }
    }
    /**
     * A single pass outside the loop, which may overlap a pass of a running loop.
     */
    fun runOnce() {
        scope.launch {
            spinOnce()
        }
    }

    private suspend fun spinOnce() {
        val mainUser = db.getMainUser()
        // Without a main user, or without a phone on that user, the pass does nothing and the
        // pending list stays as it is.
        if (mainUser != null) {
            val phone = mainUser.Phone
            if (phone != null) {
                // check action by one request
                val actions = mutableMapOf<String, MutableList<String>>()
                // Groups guids by barcode, for example [(A,g1),(B,g2),(A,g3)] becomes {A:[g1,g3],
                // B:[g2]}, giving two requests.
                for (p in actionGUIDs) {
                    if (actions[p.first].isNullOrEmpty()) {
                        actions[p.first] = mutableListOf(p.second);
                    } else {
                        actions[p.first]?.add(p.second);
                    }
                }
                if (actions.isNotEmpty()) {
                    Log.i(TAG, "CHECKING ACTIONS: ${actions}")
                }
                val allKeys = actions.keys
                for (barcode in allKeys) {
                    val guids = actions[barcode]
                    if (guids == null || guids.isEmpty()) continue
                    try {
                        val request = CheckActionsForMobileRequest(medorgId, barcode, phone, guids)
                        val rsp = service.checkActions(request)
                        val resolvedActions = ArrayList<String>()
                        // Order per action: handle, delete the stored record, mark as resolved,
                        // then notify. If handle throws, the catch below skips the rest of this
                        // barcode's response, and that action stays stored and pending for the
                        // next pass.
                        rsp.actions?.forEach {
                            val helper = JsonHelper<PatientAction>()
                            val json = helper.ExportToJSON(it)
                            Log.i(TAG, "Action ready ${json}")
                            val handler = handlers[it.actionType]
                            if (handler != null) {
                                handler.handle(it)
                                db.deleteAction(it.ActionGUID)
                                resolvedActions.add(it.ActionGUID)
                                handler.notify(it)
                                Log.i(TAG, "ACTION RESULT: ${it.Data}")
                            } else {
                                Log.e(TAG, "GOT UNKONOWN ACTION: ${it.ActionType}")
                                // No handler: the finished action is dropped, not polled again.
                                db.deleteAction(it.ActionGUID)
                                resolvedActions.add(it.ActionGUID)
                            }
                        }
                        // Guids the server reports as not found are deleted from storage and
                        // treated as resolved, so they are not polled again.
                        if (!rsp.notFoundedActions.isNullOrEmpty()) {
                            rsp.notFoundedActions?.forEach {
                                db.deleteNotFoundAction(it)
                            }
                            resolvedActions.addAll(rsp.notFoundedActions)
                        }
                        // delete to prevent from being checked
                        if (resolvedActions.isNotEmpty()) {
                            // Matches on guid only, whatever the barcode, and keeps every pair
                            // whose guid was not resolved.
                            actionGUIDs = actionGUIDs.filter {
                                !resolvedActions.contains(it.second)
                            }.toMutableList()
                        }
                    } catch (e: Exception) {
                        // Failures are caught per barcode, so the remaining barcodes in this pass
                        // are still checked.
                        Log.e(TAG, "ACTION PROCESSING FAILED ${e}")
                    }
                }
            }
        }
    }
}
