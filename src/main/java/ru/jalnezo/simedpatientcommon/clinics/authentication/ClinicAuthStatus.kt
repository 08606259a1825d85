package ru.jalnezo.simedpatientcommon.clinics.authentication

/**
 * State of a patient's authorization in a clinic, read from the stored requests.
 */
enum class ClinicAuthStatus {
    None,
    InProcess,
    Success,
    Error
}
