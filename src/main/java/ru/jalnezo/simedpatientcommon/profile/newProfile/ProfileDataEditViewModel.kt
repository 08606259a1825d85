/*
 * Holds the state of the profile data form as observable flows: field values, per-field error
 * flags and a no-patronymic switch. Setters filter what is typed and clear a field's error once it
 * is non-empty, but only validate sets errors. validate also parses the birthdate into dateString,
 * which getUser reads, so getUser should follow a successful validate. reset returns every flow
 * and dateString to its starting value.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

class ProfileDataEditViewModel(application: Application) : AndroidViewModel(application) {
    val name = MutableStateFlow("")
    val surname = MutableStateFlow("")
    val patronymic = MutableStateFlow("")
    val birthdate = MutableStateFlow("")
    val sex = MutableStateFlow(R.string.sex_male)
    val role = MutableStateFlow(FamilyRole.Other)

    val isNameInvalid = MutableStateFlow(false)
    val isSurnameInvalid = MutableStateFlow(false)
    val isPatronymicInvalid = MutableStateFlow(false)
    val isBirthdateInvalid = MutableStateFlow(false)
    val isUnderage = MutableStateFlow(false)

    /**
     * When true, validate accepts an empty patronymic.
     */
    val isNoPatronymic = MutableStateFlow(false);

    /**
     * Read once at construction; it is compared with the computed age only when validate is called
     * with validateLegalAge set.
     */
    private val legalAge = SettingsManager.getIntOption(application, SettingType.MaxAgeForLegalPersonNeeded)

    /**
     * Set only by validate, so it stays null until validate runs, and it is null again after a
     * failed parse or a reset.
     */
    private var dateString: String? = null

    fun reset() {
        name.value = ""
        surname.value = ""
        patronymic.value = ""
        birthdate.value = ""
        sex.value = R.string.sex_male
        role.value = FamilyRole.Other
        dateString = null
        isNameInvalid.value = false
        isSurnameInvalid.value = false
        isPatronymicInvalid.value = false
        isBirthdateInvalid.value = false
        isUnderage.value = false
        isNoPatronymic.value = false
    }

    fun setName(value: String) {
        name.value = StringUtils.letterInputFilter(value)
        // An empty value leaves any existing error flag as it is; only validate raises it.
        if (name.value.isNotEmpty())
            isNameInvalid.value = false
    }

    fun setSurname(value: String) {
        surname.value = StringUtils.letterInputFilter(value)
        if (surname.value.isNotEmpty())
            isSurnameInvalid.value = false
    }

    fun setPatronymic(value: String) {
        patronymic.value = StringUtils.letterInputFilter(value)
        if (patronymic.value.isNotEmpty())
            isPatronymicInvalid.value = false
    }

    fun setNoPatronymic(on: Boolean){
        // Switching on clears the patronymic and its error; switching off keeps the field empty,
        // so validate flags it until something is typed.
        if(on){
            patronymic.value = ""
            isPatronymicInvalid.value = false
        }
        isNoPatronymic.value = on
    }

    fun setBirthdate(value: String) {
        birthdate.value = StringUtils.numericInputFilter(value, 8)
        if (birthdate.value.isNotEmpty()) {
            isBirthdateInvalid.value = false
            // The underage flag clears together with the birthdate error, so the warning
            // disappears as soon as the date is edited.
            isUnderage.value = false
        }
    }

    fun setSex(value: Int) {
        sex.value = value
    }

    fun setRole(value: FamilyRole) {
        role.value = value
    }

    /**
     * Flags are only set to true here and never cleared, so an error stays until the matching
     * setter clears it; the result is true only when all four flags are false.
     */
    fun validate(validateLegalAge: Boolean = false) : Boolean {
        if(name.value.isEmpty()) isNameInvalid.value = true
        if(surname.value.isEmpty()) isSurnameInvalid.value = true
        if(patronymic.value.isEmpty() && !isNoPatronymic.value) isPatronymicInvalid.value = true
        dateString = DateUtils.validateDate(birthdate.value, "yyyy-MM-dd", false)
        if(dateString == null) {
            isBirthdateInvalid.value = true
        } else {
            if (validateLegalAge) {
                val age = getUserAge(dateString!!)
                // For example, with legalAge 18 and a computed age of 17, both the birthdate error
                // and the underage flag are set.
                if(age < legalAge) {
                    isBirthdateInvalid.value = true
                    isUnderage.value = true
                }
            }
        }
        return !isNameInvalid.value && !isSurnameInvalid.value && !isPatronymicInvalid.value && !isBirthdateInvalid.value
    }

    /**
     * Age comes from UserDataModel.age after Birthdate is set; any exception yields 0, which fails
     * the legal-age check whenever legalAge is above 0.
     */
    private fun getUserAge(dateString: String): Int {
        try {
            val u = UserDataModel()
            u.Birthdate = dateString
            return u.age
        } catch (e: Exception) {
            return 0
        }
    }

    fun getUser(): UserDataModel {
        val u = UserDataModel()
        // Only the first character is title-cased, so "ivan" becomes "Ivan"; the rest is kept as
        // typed.
        u.Name = if(name.value.isNotEmpty()) name.value[0].titlecase() + name.value.substring(1) else ""
        u.Surname = if(surname.value.isNotEmpty()) surname.value[0].titlecase() + surname.value.substring(1) else ""
        u.Patronymic = if(patronymic.value.isNotEmpty()) patronymic.value[0].titlecase() + patronymic.value.substring(1) else ""
        u.Birthdate = dateString
        // Any sex value other than sex_male maps to "W".
        u.Gender = if(sex.value == R.string.sex_male) "M" else "W"
        u.Role = role.value.type
        return u
    }
}
