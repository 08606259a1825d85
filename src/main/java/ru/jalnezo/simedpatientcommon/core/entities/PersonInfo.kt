package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.api.requests.IdentityDocumentRequest

/**
 * A person named in a contract or order: birthdateString is "yyyy-MM-dd", sexString "муж"/"жен".
 */
data class PersonInfo(
    val surname: String,
    val name: String,
    val patronymic: String?,
    val birthdateString: String,
    val sexString: String,
    val userBarcode: String?,
    val identityDocument: IdentityDocumentRequest?
)
