package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Where a record with preset values was started from; a promotion's or notification's id goes to
 * its statistics.
 */
enum class RecordSourceType {
    Promotion,
    Notification,
    Worker
}
