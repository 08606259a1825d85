package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * A payer or patient of a taxation request; barcode is null for a payer without a card.
 */
data class TaxationPerson(
    val surname: String?,
    val name: String?,
    val patronymic: String?,
    val birthdateString: String?,
    val sexString: String?,
    val barcode: String?,
    val identityDocument: IdentityDocumentRequest?,
    val inn: String?
)
