package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * Who an action belongs to: the clinic, the patient's card barcode and the main user's phone.
 */
data class ActionSourceData(
    val ClinicId: Int,
    val Barcode: String,
    val Phone: String
)
