package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

/**
 * Why a record may not be cancelled in the app: too close to the visit, or the doctor forbids it.
 */
enum class DenyCancelDialogMode {
    Time,
    Worker
}
