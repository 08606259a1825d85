/*
 * Loads a patient's client card into shared state. If nothing is loaded yet, it asks the view
 * model, caches a non-null response under the patient id and publishes the result.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

internal class ClientCardDataLoader(
    private val model: UserDataViewModel,
    private val user: UserDataModel,
    private val dataDelegate: MutableState<GetClientCardInfoResponse?>,
    private val cache: SnapshotStateMap<Int, GetClientCardInfoResponse>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null response leaves the state null, so a later run fetches again.
        if (dataDelegate.value == null) {
            val response =
                model.getUserClientCardInfo(user.PatientId)
            response?.let { cache[user.PatientId] = it }
            dataDelegate.value = response
        }
    }
}
