/*
 * Pairs one PatientAction with a flag telling whether the action was not found.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

class CheckActionForMobileResponse(
    val Action: PatientAction,
    val ActionNotFound: Boolean
)
