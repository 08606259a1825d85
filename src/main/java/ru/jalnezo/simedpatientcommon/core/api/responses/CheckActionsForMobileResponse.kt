/*
 * Lists the PatientActions found for a clinic id alongside string entries for the actions that
 * were not found.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

data class CheckActionsForMobileResponse(
    val ClinicId: Int,
    val actions: List<PatientAction>,
    val notFoundedActions: List<String>
)
