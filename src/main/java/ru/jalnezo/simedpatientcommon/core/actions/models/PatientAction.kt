package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * A server-side action result. Data holds the type-specific payload as a JSON string.
 */
data class PatientAction(
    val ActionGUID: String,
    val ActionType: Int,
    val Data: String,
    val ActionSourceData: ActionSourceData
) {
    /**
     * ActionType as an enum constant; null for a code PatientActionType does not know.
     */
    val actionType: PatientActionType?
        @JvmName("getPatientActionType") get() = PatientActionType.valueOf(ActionType)
}
