/*
 * Loads the personal data processing agreement text for one patient. requestPersonalAgreement
 * clears both flows, then in a coroutine builds a request from the patient's surname, name,
 * patronymic, birthdate and sex string. It publishes the returned document in text, or a fixed
 * Russian message in error when anything fails.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

// ViewModel для работы с текстом согласия обработки персональных данных
class PersonalAgreementModel(application: Application) : BaseViewModel(application) {
    private val TAG = "PersonalAgreementModel"

    private val _text = MutableStateFlow<DocumentData?>(null)
    val text: StateFlow<DocumentData?> = _text.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()


    // запросить текст согласия на обработку персональных данных
    fun requestPersonalAgreement(user: UserDataModel) {
        // Clearing both first drops an earlier result, so text and error both null means a load is
        // running; each call starts its own request, and the last one to finish sets the flows.
        _text.value = null
        _error.value = null

        scope.launch {
            try {
                val sex = user.getSexString()
                val request = PersonalAgreementRequest(medorgId, user.Surname, user.Name,
                    user.Patronymic, user.Birthdate, sex)
                val result = service.getPersonalAgreement(request)

                _text.value = result.document
            }
            catch(ex: Exception) {
                // Every failure, including one from getSexString, gives this same message; the
                // exception itself only goes to the log.
                _error.value = "Невозможно загрузить соглашение об обработке персональных данных. Повторите попытку позднее."

                Log.e(TAG, "Failed to get personal agreement: $ex")
            }
        }
    }
}
