/*
 * Unless the screen is in single-record mode, loads the full records list for the current user,
 * clinic and branch, then clears the initial-render flag. In single-record mode neither step runs.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal suspend inline fun receptionRecordsLoadEffect(
    singleRecordMode: Boolean,
    currentUser: State<UserDataModel?>,
    recordsModel: ReceptionRecordsViewModel,
    mClinicId: Int,
    mBranchId: Int,
    isInitialRender: MutableState<Boolean>
) {
                    if (!singleRecordMode) {
                         val u = currentUser.value
                         // If no user is set yet, no load happens, but the initial-render flag
                         // below is still cleared.
                         if (u != null) {
                             recordsModel.loadRecords(
                                 u,
                                 mClinicId,
                                 mBranchId
                             )
                         }
                        // initialRender becomes false after the first load call.
                        isInitialRender.value = false
                    }
}
