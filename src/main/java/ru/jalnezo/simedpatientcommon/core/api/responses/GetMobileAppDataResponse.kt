/*
 * Response wrapping one MedOrganizationData, which isEquals can compare including its branches.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData

data class GetMobileAppDataResponse(
    val medOrganizationData: MedOrganizationData
)
