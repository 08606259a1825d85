/*
 * Process-wide singleton that holds the local database, the documents database helper, the
 * documents directory path, account utilities and the token authenticator, all set once in init on
 * the first getInstance call. If the database cannot be opened, init deletes it, builds a new
 * helper and then calls remove, so a broken database also clears the account, PIN, cache and
 * documents. remove needs init to have finished, because it uses database and authManager.
 * updateRepositories starts a background refresh of the reference data.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.TokenAuthenticator
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.DoctorRepository
import ru.jalnezo.simedpatientcommon.core.repository.FileRepository
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.core.repository.WorkerRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

class ApplicationDataManager private constructor() {

    /**
     * Assigned only in init; reading any of these lateinit fields before getInstance returns
     * throws UninitializedPropertyAccessException.
     */
    lateinit var database: DBHelper
        private set
    lateinit var docsDatabase: ReceptionRecordDocumentsDBHelper
        private set
    lateinit var filesDir: String
        private set
    lateinit var authManager: AccountUtils
        private set
    lateinit var tokenAuthenticator: TokenAuthenticator
        private set

    @Synchronized
    fun remove(context: Context) {
        // Drops the tables and recreates the schema on the same open helper, which leaves an empty
        // database instead of removing the file.
        database.onDrop()
        database.onCreate(database.readableDatabase)

        // The guard keeps remove from calling into the actions service when it has not been set
        // up.
        if (ActionsService.isInitialized()) {
            ActionsService.getInstance().reset()
        }

        context.cacheDir.deleteRecursively()
        authManager.removeAccount()
        PinLockManager.getInstance(context).removePin()

        // Delete all documents
        val docsDir = File(context.filesDir, "docs")
        // The folder is recreated empty so later writes under filesDir still work; a folder that
        // never existed is not created here.
        if (docsDir.exists()) {
            docsDir.deleteRecursively()
            docsDir.mkdirs()
        }
    }

    private fun init(context: Context) {
        var dbUpgradeError = false

        try {
            database = DBHelper(context).also {
                it.readableDatabase // убеждаемся что база открывается без ошибок
            }
        } catch (e: Exception) {
            Log.e("AppDataManager", "Failed to init database: ${e.message}")
            dbUpgradeError = true
            // Deletes the database file by name so the replacement helper starts from a fresh
            // schema.
            context.deleteDatabase("simedPatient")
            database = DBHelper(context)
        }

        docsDatabase = ReceptionRecordDocumentsDBHelper(database)
        filesDir = "${context.filesDir}/docs/"
        authManager = AccountUtils(context)
        tokenAuthenticator = TokenAuthenticator(authManager)

        File(filesDir).apply { if (!exists()) mkdirs() }

        // Runs only after every field above is assigned, because remove uses database and
        // authManager.
        if (dbUpgradeError) {
            remove(context)
        }
    }

    fun updateRepositories(context: Context) {
        // Uses a new scope not bound to any lifecycle, and the steps run in order: an exception
        // thrown out of any fetch ends the coroutine and skips the fetches after it.
        CoroutineScope(Dispatchers.IO).launch {
            ActionsService.init(context)
            val branchId = DataPathDefault.branchIdLoadFromXml(context)
            ClinicRepository.getInstance(context).fetch()
            InsuranceOrganizationsRepository.getInstance(context).fetch()
            WorkerRepository(context).fetch(branchId)
            ServiceRepository(context).fetch()
            DoctorRepository(context).fetch()
            FileRepository(context).fetch()
        }
    }

    companion object {
        @Volatile
        private var instance: ApplicationDataManager? = null
        const val TAG = "ApplicationDataManager"

        /**
         * Double-checked locking: context is used only by the call that creates the instance, and
         * later calls ignore it.
         */
        fun getInstance(context: Context): ApplicationDataManager {
            return instance ?: synchronized(this) {
                instance ?: ApplicationDataManager().also {
                    it.init(context)
                    instance = it
                }
            }
        }
    }
}
