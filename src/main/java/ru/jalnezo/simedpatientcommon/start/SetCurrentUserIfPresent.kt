/*
 * Passes a non-null user to the view model's setCurrentUser; a null user leaves the model
 * untouched.
 */
package ru.jalnezo.simedpatientcommon.start

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel

suspend fun setCurrentUserIfPresent(
    recordManagementModel: ReceptionRecordManagementViewModel,
    user: UserDataModel?
) {
    user?.let { recordManagementModel.setCurrentUser(it) }
}
