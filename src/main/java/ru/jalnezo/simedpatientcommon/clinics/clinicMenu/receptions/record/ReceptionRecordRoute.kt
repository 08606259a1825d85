package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

/**
 * The record wizard in the main graph.
 */
@Serializable
data class ReceptionRecordRoute(
    val medorgId: Int,
    val branchId: Int
)

// Steps of the wizard's nested graph.
@Serializable
object StartRecordRoute

@Serializable
object SelectDoctorRoute

@Serializable
object SelectServicesRoute

@Serializable
data class SelectWorkerRoute(val useBranchSelect: Boolean)

@Serializable
object SelectDateTimeRoute

@Serializable
object ConfirmRecordRoute
