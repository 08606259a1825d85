/*
 * Turns string resources into cached configuration: work_mode selects WORK, TEST or AUTO, and that
 * mode decides whether the clinic id, branch id and server URL come from resources or from fixed
 * values. The cached fields use -1 or an empty string as not-loaded markers, while the two screen
 * flags are reread on every call.
 */
package ru.jalnezo.simedpatientcommon

import android.content.Context

object DataPathDefault {

    const val WORK = 1
    const val TEST = 2
    const val AUTO = 3

    private var clinicId = -1
    private var branchId = -1
    private var serverUrl = ""
    private var isDebug = -1


    @JvmStatic
    fun getIsDebug(context: Context): Int {
        // The work_mode string must parse as an integer or toInt throws; the parsed value is kept,
        // so later calls skip the resource.
        if (-1 == isDebug) {
            val isStrDebug = context.resources.getString(R.string.work_mode)
            isDebug = isStrDebug.toInt()
        }
        return isDebug
    }

    private fun readIsDebug(context: Context, resourcesString: Int) =
        when (getIsDebug(context)) {
            WORK -> context.resources.getString(resourcesString).toInt()
            // Outside WORK the clinic id is fixed at 1 rather than read from resources.
            TEST, AUTO -> 1
            else -> throw RuntimeException("Work mode not found ${getIsDebug(context)}")
        }

    private fun readBranchIsDebug(context: Context, resourcesString: Int) =
        when (getIsDebug(context)) {
            WORK, TEST -> context.resources.getString(resourcesString).toInt()
            // Only AUTO fixes the branch id, at 0; TEST still reads the resource.
            AUTO -> 0
            else -> throw RuntimeException("Work mode not found ${getIsDebug(context)}")
        }

    @JvmStatic
    fun useMainScreen(context: Context): Boolean {
        // A missing resource or non-numeric text gives false, and only values above zero enable
        // the flag.
        return try {
            val string = context.resources.getString(R.string.use_main_screen)
            string.toInt() > 0
        } catch (ex: Exception) {
            false
        }
    }

    @JvmStatic
    fun useSplashScreenAnimation(context: Context): Boolean {
        return try {
            val string = context.resources.getString(R.string.use_splash_screen_animation)
            string.toInt() > 0
        } catch (ex: Exception) {
            false
        }
    }

    @JvmStatic
    fun clinicIdLoadFromXml(context: Context): Int {
        if (clinicId == -1)
            clinicId = readIsDebug(context, R.string.clinic_identificator)
        return clinicId
    }

    @JvmStatic
    fun branchIdLoadFromXml(context: Context): Int {
        if (branchId == -1)
            branchId = readBranchIsDebug(context, R.string.branch_identificator)
        return branchId
    }

    @JvmStatic
    fun getServerUrl(context: Context): String {
        if (serverUrl.isNotEmpty()) {
            return serverUrl
        }

        // A mode other than the three leaves serverUrl empty, so the lookup runs again on the next
        // call.
        when (getIsDebug(context)) {
            WORK -> {
                if (serverUrl.isEmpty()) {
                    serverUrl = context.getString(R.string.server_url)
                }
            }
            TEST, AUTO -> {
                if (serverUrl.isEmpty()) {
                    serverUrl = context.getString(R.string.server_url_for_test)
                }
            }
        }
        return serverUrl
    }

}
