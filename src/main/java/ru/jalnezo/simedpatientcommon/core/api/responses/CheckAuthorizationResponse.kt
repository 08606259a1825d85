package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.PatientClinicDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * Clinic and Patient are nullable; Success and Processed are separate flags and may differ.
 */
data class CheckAuthorizationResponse(
    val Clinic: PatientClinicDataModel?,
    val Patient: UserDataModel?,
    val Success: Boolean,
    /**
     * Означает, что данные были обработаны сервером.
     */
    val Processed: Boolean,
    val Message: String?
)
