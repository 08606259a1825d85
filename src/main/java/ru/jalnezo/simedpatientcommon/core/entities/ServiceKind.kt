package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A booking category (1 "К врачу", 2 diagnostics, 3 tests, 4 home visit, 5 online, 6 procedure,
 * 7 cosmetologist, 8 dentist). receptionKind is passed to the schedule requests; icon is an
 * optional Base64 image.
 */
data class ServiceKind(
    val id: Int,
    val name: String,
    val description: String,
    val processType: ServiceKindProcessType,
    val receptionKind: Int,
    val icon: String?
)
