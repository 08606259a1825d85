package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Header and hint text of each booking step.
 */
data class ReceptionRecordSteps(
    val selectDoctor: ReceptionRecordStep,
    val selectWorker: ReceptionRecordStep,
    val selectServices: ReceptionRecordStep,
    val selectDateTime: ReceptionRecordStep
)

data class ReceptionRecordStep(
    val title: String,
    val description: String
)
