package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * A patient's DMS policy as stored in DMS_POLICY. id is the server's policy id, null until the
 * server has accepted a policy sent from this device; actionGuid is the action that sent it.
 * Dates are "yyyy-MM-dd".
 */
class InsurancePolicy(
    val id: Int?,
    val actionGuid: String,
    val userId: Int,
    organization: InsuranceOrganization,
    val number: String?,
    startDate: String?,
    endDate: String?,
    val status: ActionStatus,
    val error: String?
) {
    val company: InsuranceOrganization = organization
    val dateStart: String? = startDate
    val dateEnd: String? = endDate

    fun hasError(): Boolean = status == ActionStatus.Error || status == ActionStatus.InternalError

    /**
     * True while the policy has not expired: no end date, or an end date of today or later.
     */
    fun isDateValid(): Boolean =
        dateEnd.isNullOrEmpty() || DateUtils.fromString(dateEnd) >= DateUtils.getCurrentDate()
}
