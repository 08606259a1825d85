/*
 * Builds the texts of the four booking steps for each booking category through serviceKindSteps,
 * whose defaults are the wording for a doctor's visit. Each map entry passes only what differs.
 * Entry 4 passes just visit, so its date step reads "Выберите удобные дату и время визита врача"
 * and its other three steps keep the defaults. Entries 7 and 8 change only the worker step.
 * defaultServiceKindStepDescription builds a new instance on each call, and that instance equals
 * entry 1 because it is a data class with the same values.
 */
package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Step texts for booking category 1 "К врачу"; also used for kinds without their own texts.
 */
fun defaultServiceKindStepDescription() = serviceKindSteps()

/**
 * Step texts by ServiceKind.id; the wording differs where the category is not a doctor's visit.
 */
val serviceKindStepDescriptions: Map<Int, ReceptionRecordSteps> = mapOf(
    1 to serviceKindSteps(),
    2 to serviceKindSteps(
        doctor = ReceptionRecordStep("Выбор диагностики", "Выберите вид диагностики"),
        worker = ReceptionRecordStep("Выбор специалиста", "Выберите специалиста, который проведёт исследование"),
        services = ReceptionRecordStep("Выбор исследований", "Выберите исследования, которые хотите пройти"),
        visit = "исследования"
    ),
    3 to serviceKindSteps(
        doctor = ReceptionRecordStep("Выбор анализов", "Выберите вид анализов"),
        worker = ReceptionRecordStep("Выбор специалиста", "Выберите специалиста"),
        services = ReceptionRecordStep("Выбор анализов", "Выберите анализы, которые хотите сдать"),
        visit = "сдачи анализов"
    ),
    4 to serviceKindSteps(visit = "визита врача"),
    5 to serviceKindSteps(visit = "онлайн приёма"),
    6 to serviceKindSteps(
        services = ReceptionRecordStep("Выбор процедур", "Выберите процедуры, которые хотите получить"),
        visit = "процедуры"
    ),
    7 to serviceKindSteps(worker = ReceptionRecordStep("Выбор косметолога", "Выберите косметолога, к которому хотите записаться")),
    8 to serviceKindSteps(worker = ReceptionRecordStep("Выбор стоматолога", "Выберите стоматолога, к которому хотите записаться"))
)

/**
 * The date-time step always has the same title, and visit only ends its description. For entry 6,
 * visit "процедуры" gives "Выберите удобные дату и время процедуры". The helper is private, so
 * other files get step texts only through the map and defaultServiceKindStepDescription.
 */
private fun serviceKindSteps(
    doctor: ReceptionRecordStep = ReceptionRecordStep("Выбор специальности", "Выберите специальность врача"),
    worker: ReceptionRecordStep = ReceptionRecordStep("Выбор врача", "Выберите врача, к которому хотите записаться"),
    services: ReceptionRecordStep = ReceptionRecordStep("Выбор услуг", "Выберите услуги, которые хотите получить"),
    visit: String = "приёма"
) = ReceptionRecordSteps(
    selectDoctor = doctor,
    selectWorker = worker,
    selectServices = services,
    selectDateTime = ReceptionRecordStep("Выбор даты и времени", "Выберите удобные дату и время $visit")
)
