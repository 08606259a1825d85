package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.api.requests.IdentityDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.TaxationPerson

/**
 * The user as a payer or patient of a taxation request; barcode is null for a payer without a card.
 */
fun UserDataModel.toTaxationPerson(
    barcode: String?,
    identityDocument: IdentityDocumentRequest?,
    inn: String? = null
) = TaxationPerson(Surname, Name, Patronymic, getBirthdateString(), getSexString(), barcode, identityDocument, inn)
