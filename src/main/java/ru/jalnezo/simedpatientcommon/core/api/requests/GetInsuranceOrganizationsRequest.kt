/*
 * Body of getInsuranceOrganizations: clinic, barcode and phone only.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetInsuranceOrganizationsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
