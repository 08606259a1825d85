/*
 * Body of newAuthorization: the patient's data for a clinic; branchId may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class PatientAuthorizationRequest(
    val clinicId: Int,
    val branchId: Int?,
    val patient: UserDataModel
)
