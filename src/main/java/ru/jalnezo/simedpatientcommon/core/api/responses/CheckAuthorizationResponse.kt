package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.PatientClinicDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * clinic and patient are nullable; success and processed are separate flags and may differ.
 */
data class CheckAuthorizationResponse(
    val clinic: PatientClinicDataModel?,
    val patient: UserDataModel?,
    val success: Boolean,
    /**
     * Означает, что данные были обработаны сервером.
     */
    val processed: Boolean,
    val message: String?
)
