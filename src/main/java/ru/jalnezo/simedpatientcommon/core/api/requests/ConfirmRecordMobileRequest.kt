/*
 * Body of confirmRecord: the record's guid and the chosen paymentType code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmRecordMobileRequest(
    val clinicId: Int,
    val userBarcode: String,
    val userPhone: String,
    val guid: String,
    val paymentType: Int
)
