package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Полис ДМС
 * @param id Идентификатор полиса
 * @param insuranceOrganization Страховая организация
 * @param number Номер полиса
 * @param beginDate Дата начала действия полиса
 * @param endDate Дата окончания действия полиса
 */
data class DMSPolicy(
    val id: Int,
    val insuranceOrganization: InsuranceOrganization,
    val number: String,
    val beginDate: String?,
    val endDate: String?
)
