package ru.jalnezo.simedpatientcommon.core.entities

/**
 * An insurance company that issues DMS (voluntary health insurance) policies.
 */
data class InsuranceOrganization(
    val id: Int,
    val name: String,
    val inn: String? = null,
    val address: String? = null
)
