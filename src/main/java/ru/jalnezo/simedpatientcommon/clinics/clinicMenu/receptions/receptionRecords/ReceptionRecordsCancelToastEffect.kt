/*
 * Reacts to the result of a reception-record cancellation. A true flag shows a toast saying the
 * cancel request was sent and reloads the records for the current user, clinic and branch. A false
 * flag shows a toast saying the cancellation failed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

internal suspend inline fun receptionRecordsCancelToastEffect(
    context: ComponentActivity,
    isCancelStarted: State<Boolean?>,
    currentUser: State<UserDataModel?>,
    recordsModel: ReceptionRecordsViewModel,
    mClinicId: Int,
    mBranchId: Int
) {
                    // The flag has three states: null means there is no cancel result yet, so
                    // neither branch runs and nothing is shown.
                    if (isCancelStarted.value == true) {
                        // runOnUiThread posts the toast to the main thread, whichever dispatcher
                        // runs this suspend function.
                        context.runOnUiThread {
                            Toast.makeText(
                                context, "Отправлен запрос на отмену записи",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        val u = currentUser.value
                        // With no current user the success toast still appears, but the list is
                        // not refreshed.
                        if (u != null) {
                            recordsModel.loadRecords(
                                u,
                                mClinicId,
                                mBranchId
                            )
                        }
                    } else if (isCancelStarted.value == false) {
                        context.runOnUiThread {
                            Toast.makeText(
                                context, "Не удалось отменить запись",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
}
