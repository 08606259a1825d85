/*
 * Body of createReceptionOrder: the payer's personal data and the record given by recordGUID.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * legalPerson is set for minors.
 */
data class CreateOrderRequest(
    val medorgId: Int,
    val userBarcode: String,
    val phone: String,
    val surname: String,
    val name: String,
    val patronymic: String?,
    val birthdateString: String,
    val sexString: String,
    val recordGUID: String,
    val sourceType: Int,
    val identityDocument: IdentityDocumentRequest?,
    val formType: Int
) {
    /**
     * Declared outside the constructor, so equals, copy and toString ignore it; set it after
     * construction.
     */
    var legalPerson: PersonInfo? = null
}
