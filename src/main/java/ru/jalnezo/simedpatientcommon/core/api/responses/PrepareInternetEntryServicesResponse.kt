/*
 * Carries four Int identifiers (medorgId, branchId, workerId, doctorId) and keeps selectedServices
 * and additionServices as two separate InternetEntryServiceInfo lists.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo

data class PrepareInternetEntryServicesResponse(
    val medorgId: Int,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val selectedServices: List<InternetEntryServiceInfo>,
    val additionServices: List<InternetEntryServiceInfo>
)
