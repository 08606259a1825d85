package ru.jalnezo.simedpatientcommon.core.entities

/**
 * The patient's card in a clinic, as returned when an authorization is approved.
 */
data class PatientClinicDataModel(
    val ClinicId: Int,
    val Barcode: String,
    val IsInetReception: Boolean
)
