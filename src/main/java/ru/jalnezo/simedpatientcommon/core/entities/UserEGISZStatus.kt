package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

/**
 * State of the patient's EGISZ consent or refusal request (PATIENT_EGISZ_STATUS).
 */
data class UserEGISZStatus(
    val status: ActionStatus,
    val error: String?,
    val guid: String?,
    val type: SignDocumentType
)
