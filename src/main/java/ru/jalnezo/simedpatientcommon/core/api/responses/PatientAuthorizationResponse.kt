/*
 * Groups a UserDataModel with the Date, actionGUID and Barcode strings and an Int BranchId,
 * keeping Date as a plain string.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class PatientAuthorizationResponse(
    val Patient: UserDataModel,
    val Date: String,
    val actionGUID: String,
    val BranchId: Int,
    val Barcode: String,
)
