/*
 * Body of getTaxation: payer, patient and year of the certificate; familyRole and email may be
 * null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetTaxationRequest(
    val medOrgId: Int,
    val mainUserBarcode: String,
    val mainUserPhone: String,
    val payer: TaxationPerson,
    val patient: TaxationPerson,
    val year: Int,
    val familyRole: String?,
    val email: String?
)
