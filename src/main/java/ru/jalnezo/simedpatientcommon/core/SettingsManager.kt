/*
 * Downloads each clinic's option list from the API into a local settings table and reads single
 * values back as typed results. loadSettingsAndSaveInDb takes the clinic ids from the main
 * database, or the configured default clinic when there are none. On a background scope it
 * requests each clinic's options, inserts or updates each one, and broadcasts
 * SETTINGS_UPDATED_BROADCAST after the loop. The getters read one named row through
 * SettingsDBHelper, treat a missing or empty value as absent, convert it, and otherwise return the
 * caller's default.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

object SettingsManager {

    const val SETTINGS_UPDATED_BROADCAST = "ru.jalnezo.SETTINGS_UPDATED_BROADCAST"

    /**
     * One scope shared by every load; its jobs are never cancelled here.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Load settings from API and save them in local database */
    @JvmStatic
    fun loadSettingsAndSaveInDb(context: Context) {
        val db = ApplicationDataManager.getInstance(context).database
        val api = ApiClient.getService(context)
        // Example: a null or empty clinic list becomes a one-element list holding the default
        // clinic id from XML.
        val medorgIds = db.clinicIds
            .takeUnless { it.isNullOrEmpty() }
            ?: listOf(DataPathDefault.clinicIdLoadFromXml(context))

        scope.launch {
            for (medorgId in medorgIds) {
                try {
                    // A failed request, or a null id hitting the !!, is caught below, so only that
                    // clinic is skipped and the loop goes on.
                    val response = api.getOptions(GetOptionsRequest(medorgId!!))
                    saveSettingsInDb(context, response, true)
                } catch (e: Exception) {
                    Log.e("SettingsManager", "Unable to save settings: $e")
                }
            }

            // Sent even if every request failed, so receivers cannot tell whether anything
            // changed.
            val broadcastIntent = Intent(SETTINGS_UPDATED_BROADCAST)
            context.sendBroadcast(broadcastIntent)
        }
    }

    /**
     * Missing or empty values give defaultValue, e.g. an absent row with default 5 returns 5. A
     * stored value that is not a decimal integer makes toInt throw NumberFormatException to the
     * caller, because only the read is guarded.
     */
    fun getIntOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Int = 0) =
        getSettingValue(context, medorgId, setting.name)?.toInt() ?: defaultValue

    /**
     * The overloads without medorgId read the default clinic id from XML.
     */
    fun getIntOption(context: Context, setting: SettingType, defaultValue: Int = 0) =
        getSettingValue(context, DataPathDefault.clinicIdLoadFromXml(context), setting.name)?.toInt() ?: defaultValue

    /**
     * String.toBoolean is true only for "true" in any case. So a stored "1" gives false, not
     * defaultValue.
     */
    fun getBooleanOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Boolean = false) =
        getSettingValue(context, medorgId, setting.name)?.toBoolean() ?: defaultValue

    fun getBooleanOption(context: Context, setting: SettingType, defaultValue: Boolean = false) =
        getSettingValue(context, DataPathDefault.clinicIdLoadFromXml(context), setting.name)?.toBoolean() ?: defaultValue

    private fun getSettingValue(context: Context, medorgId: Int, name: String): String? {
        return try {
            val clinicSetting = SettingsDBHelper(context).readClinicSettingsAtName(medorgId, name)
            if (clinicSetting != null && !TextUtils.isEmpty(clinicSetting.value)) clinicSetting.value else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The structure is stored as JSON under the class's simple name. Unlike the typed getters, it
     * has no default value and no exception handling.
     */
    fun getConfirmationRecordDialogStructure(context: Context, medorgId: Int): ConfirmationRecordDialogStructure =
        SettingsDBHelper(context)
            .readClinicSettingsAtName(medorgId, ConfirmationRecordDialogStructure::class.java.simpleName)
            .let {
                JsonHelper<ConfirmationRecordDialogStructure>().ImportFromJSON(
                    it.value,
                    ConfirmationRecordDialogStructure::class.java
                ) as ConfirmationRecordDialogStructure
            }

    private fun saveSettingsInDb(context: Context, settings: GetOptionsResponse, system: Boolean) {
        // A response without options writes nothing.
        val options = settings.options ?: return
        val medorgId = settings.medorgId

        val db = SettingsDBHelper(context)
        // Existing rows are read once, and a name match decides the write. Example: if the stored
        // names are A and B and the response has B and C, B is updated and C is inserted.
        val clinicSettings = db.readClinicSettings(medorgId)

        for (mobileSetting in options) {
            val option = clinicSettings!!.find { it.name == mobileSetting.name }
            if (option == null) db.writeSetting(mobileSetting, medorgId, system)
            else db.updateSetting(mobileSetting, medorgId, system)
        }
    }
}
