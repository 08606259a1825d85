/*
 * Syncs the view model's active user with the pager. Each page index picks the patient at that
 * position, and an out-of-range index sets the active user to null.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

internal class ClientCardPageCollector(
    private val model: UserDataViewModel,
    private val activeUsersDelegate: State<List<UserDataModel>>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val user = activeUsersDelegate.value.getOrNull(value)
        model.setActiveUser(user?.PatientId)
    }
}
