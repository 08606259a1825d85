package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

/**
 * Property names keep their mixed casing. paymentType defaults to PaymentType.Person.
 * timeInterval, orderSum, clientCardNumber and remote are nullable but have no default, so callers
 * must pass them explicitly.
 */
data class CreateInternetRecordRequest (
    val MEDORG_ID: Int,
    val DOCT_ID: Int,
    val BRA_ID: Int,
    val WORK_ID: Int,
    val Date: String,
    val timeInterval: String?,
    val Name: String,
    val Phone: String,
    val ReCaptcha: String? = null,
    val orderNumber: String? = null,
    val sberOrderNumber: String? = null,
    val orderDate: String? = null,
    val orderSum: Double?,
    val clientCardNumber: String?,
    val remote: Boolean?,
    val seoCode: String? = null,
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val birthday: String? = null,
    val parentCardNumber: String? = null,
    val paymentType: Int = PaymentType.Person.type,
    val services: List<InternetRecordContextRow>
)
