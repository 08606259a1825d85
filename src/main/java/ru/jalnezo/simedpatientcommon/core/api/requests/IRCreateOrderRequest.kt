package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * Order for a record just created by createRecord, addressed by its idr.
 */
data class IRCreateOrderRequest(
    val medorgId: Int,
    val surname: String,
    val name: String,
    val patronymic: String?,
    val birthdateString: String,
    val sexString: String,
    val formType: Int,
    val idr: Int
) {
    var identityDocument: IdentityDocumentRequest? = null
    var legalPerson: PersonInfo? = null
}
