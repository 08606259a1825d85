/*
 * Holds an editable identity document as one state flow per field, plus an invalid flag per field
 * for the form to observe. `init` loads an existing document and `reset` clears everything.
 * `setType` swaps the per-type input options. Each setter filters raw text through those options
 * and clears that field's flag. `validate` sets the flags and reports the result, and
 * `getIdentityDocument` builds the entity. `inputOptions` must be refreshed whenever `type`
 * changes, because the setters and `validate` read it.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import android.app.Application
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

class IdentityDocumentEditViewModel(application: Application) : AndroidViewModel(application) {

    val type = MutableStateFlow(IdentityDocumentType.PassportRF)
    /**
     * Starts in step with the initial `PassportRF` type; every place that assigns `type` reassigns
     * this right after.
     */
    val inputOptions = MutableStateFlow(getInputOptions(IdentityDocumentType.PassportRF))
    val serial = MutableStateFlow("")
    val number = MutableStateFlow("")
    val issuedDate = MutableStateFlow("")
    val issuedBy = MutableStateFlow("")
    val issuerCode = MutableStateFlow("")

    val isSerialInvalid = MutableStateFlow(false)
    val isNumberInvalid = MutableStateFlow(false)
    val isIssuedByInvalid = MutableStateFlow(false)
    val isIssuedDateInvalid = MutableStateFlow(false)
    val isIssuerCodeInvalid = MutableStateFlow(false)

    /**
     * `getTypeById(...)!!` throws if the stored `docType` has no matching type. Invalid flags keep
     * whatever they held before.
     */
    fun init(value: IdentityDocument) {
        serial.value = value.serial
        number.value = value.number
        issuedDate.value = value.dateString()
        issuedBy.value = value.organization ?: ""
        issuerCode.value = value.organizationCode ?: ""
        type.value = IdentityDocumentType.getTypeById(value.docType)!!
        inputOptions.value = getInputOptions(type.value)
    }

    fun reset() {
        serial.value = ""
        number.value = ""
        issuedDate.value = ""
        issuedBy.value = ""
        issuerCode.value = ""

        type.value = IdentityDocumentType.PassportRF
        inputOptions.value = getInputOptions(type.value)

        isSerialInvalid.value = false
        isNumberInvalid.value = false
        isIssuedByInvalid.value = false
        isIssuedDateInvalid.value = false
        isIssuerCodeInvalid.value = false
    }

    /**
     * Serial, number and date are cleared because text accepted by the old type's filters may not
     * suit the new ones. Issuer and issuer code are kept, and so are the invalid flags.
     */
    fun setType(value: Int) {
        type.value = IdentityDocumentType.getTypeById(value)!!
        inputOptions.value = getInputOptions(type.value)

        serial.value = ""
        number.value = ""
        issuedDate.value = ""
    }

    fun setSerial(value: String) {
        // The stored value is whatever the current type's filter returns, not the raw text.
        serial.value = inputOptions.value.serialValidator(value)
        // Clearing the flag hides the error while the user edits; it comes back only on the next
        // `validate`.
        isSerialInvalid.value = false
    }

    fun setNumber(value: String) {
        number.value = inputOptions.value.numberValidator(value)
        isNumberInvalid.value = false
    }

    fun setIssuedDate(value: String) {
        issuedDate.value = inputOptions.value.issueDateValidator(value)
        isIssuedDateInvalid.value = false
    }

    fun setIssuedBy(value: String) {
        // Text of 1000 or more characters is dropped and the previous value stays, yet the flag
        // below is still cleared.
        if(value.length < 1000) {
            // keep plain spaces, drop line breaks and other whitespace
            issuedBy.value = value.filter { !it.isWhitespace() || it == ' ' }
        }

        isIssuedByInvalid.value = false
    }

    fun setIssuerCode(value: String) {
        issuerCode.value = inputOptions.value.issuerCodeValidator(value)
        isIssuerCodeInvalid.value = false
    }

    /**
     * Checks every field against the current options, stores the outcome in the flags and returns
     * true only if none is set.
     */
    fun validate(): Boolean {
        val inputOptionsValue = inputOptions.value

        val isSerialValid = validateInput(serial.value,
            inputOptionsValue.serialRequired,
            inputOptionsValue.serialLength
        )
        val isNumberValid = validateInput(number.value,
            inputOptionsValue.numberRequired,
            inputOptionsValue.numberLength
        )
        val isIssuedByValid = validateInput(issuedBy.value,
            inputOptionsValue.issuedByRequired,
            inputOptionsValue.issuedByLength)
        // Issuer code is never required, so blank passes, but non-blank text must match
        // `issuerCodeLength` exactly.
        val isIssuerCodeValid = validateInput(issuerCode.value,
            false,
            inputOptionsValue.issuerCodeLength)
        // The date counts as valid when `DateUtils.validateDate` with future dates disallowed
        // returns a non-empty string.
        val isIssuedDateValid = !DateUtils.validateDate(issuedDate.value, allowFuture = false)
            .isNullOrEmpty()

        isSerialInvalid.value = !isSerialValid
        isNumberInvalid.value = !isNumberValid
        isIssuedByInvalid.value = !isIssuedByValid
        isIssuerCodeInvalid.value = !isIssuerCodeValid

        // This only ever sets the date flag. It is cleared by `setIssuedDate` or `reset`, so an
        // earlier failure still counts in the result below until the date is edited.
        if(!isIssuedDateValid) {
            isIssuedDateInvalid.value = true
        }

        return !(
                isSerialInvalid.value ||
                isNumberInvalid.value ||
                isIssuedDateInvalid.value ||
                isIssuedByInvalid.value ||
                isIssuerCodeInvalid.value
                )
    }

    fun getIdentityDocument(): IdentityDocument {
        // `docD` is recomputed through `validateDate`, becoming empty if it fails. `org` is the
        // localized type name, and `!!` throws if the type has no text id. An issuer code is sent
        // only for `PassportRF`, otherwise null.
        return IdentityDocument(
            docType = type.value.num,
            org = getApplication<Application>().getString(IdentityDocumentType.getTextId(type.value.num)!!),
            docS = serial.value,
            docN = number.value,
            docD = DateUtils.validateDate(issuedDate.value, allowFuture = false) ?: "",
            docOrg = issuedBy.value,
            docOrgCode = if(type.value == IdentityDocumentType.PassportRF) issuerCode.value else null
        )
    }

    /**
     * Blank passes only when the field is optional. Otherwise the length must equal `length` when
     * one is given, e.g. "12345" against 6 fails and "123456" passes.
     */
    private fun validateInput(value: String, required: Boolean, length: Int?): Boolean {
        return if(value.isBlank()) !required
        else length == null || value.length == length
    }
}

/**
 * Maps a document type to its filters, lengths, display masks, placeholders and keyboards.
 */
private fun getInputOptions(docType: IdentityDocumentType): IdentityDocumentInputOptions {
    return when(docType) {
        IdentityDocumentType.PassportRF -> {
            // The mask changes only how the four stored digits are shown, so "1234" appears as "12
            // 34"; validation still checks length 4.
            val maskSerial = "## ##"
            val maskSerialVisualTransformation =  MaskVisualTransformation(maskSerial)
            val maskNumber = "######"
            val maskNumberVisualTransformation =  MaskVisualTransformation(maskNumber)
            IdentityDocumentInputOptions(
                serialRequired = true,
                serialLength = 4,
                numberLength = 6,
                issuerCodeLength = 6,
                serialVisualTransformation = maskSerialVisualTransformation,
                numberVisualTransformation = maskNumberVisualTransformation,
                serialValidator = StringUtils.createNumericInputFilter(4),
                numberValidator = StringUtils.createNumericInputFilter(6),
                issueDateValidator = StringUtils.createNumericInputFilter(8),
                issuerCodeValidator = StringUtils.createNumericInputFilter(6),
                serialPlaceHolder = { PlaceholderText("12 34") },
                numberPlaceHolder = { PlaceholderText("123456") },
                serialKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                numberKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
            )
        }
        else -> {
            // Every other type keeps the option defaults for lengths, required flags, masks and
            // keyboards, changing only the serial and number filters.
            IdentityDocumentInputOptions(
                serialValidator = StringUtils.createAlphaNumHyphenInputFilter(10),
                numberValidator = StringUtils.createAlphaNumHyphenInputFilter(10)
            )
        }
    }
}
