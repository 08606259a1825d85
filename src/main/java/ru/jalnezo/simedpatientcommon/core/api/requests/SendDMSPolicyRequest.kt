package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * userHash is the patient's phone; dates are "yyyy-MM-dd".
 */
data class SendDMSPolicyRequest(
    val clinicId: Int,
    val userBarcode: String,
    val userHash: String,
    val insuranceOrganizationId: Int,
    val number: String,
    val beginDate: String?,
    val endDate: String?,
    val imageBase64: String?,
    val imageFilename: String?
)
