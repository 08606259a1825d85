/*
 * Response listing InsuranceOrganization entries, each with an id, a name, and an optional inn and
 * address.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization

data class GetInsuranceOrganizationsResponse(
    val insuranceOrganizations: List<InsuranceOrganization>
)
