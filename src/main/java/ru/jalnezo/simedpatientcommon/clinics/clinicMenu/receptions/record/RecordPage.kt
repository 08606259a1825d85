package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Steps of the record wizard; ReceptionRecordViewModel picks the start and the next one.
 */
enum class RecordPage {
    StartRecord,
    SelectDoctor,
    SelectServices,
    SelectWorker,
    SelectWorkerAndBranch,
    SelectDate,
    ConfirmRecord
}
