package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

/**
 * The fields the app fills take its argument names; the others keep their mixed casing.
 * paymentType defaults to PaymentType.Person. time, sumTotal, userBarcode and isRemote are nullable
 * but have no default, so callers must pass them explicitly.
 */
data class CreateInternetRecordRequest (
    val clinicId: Int,
    val doctorId: Int,
    val branchId: Int,
    val workerId: Int,
    val date: String,
    val time: String?,
    val fio: String,
    val userPhone: String,
    val ReCaptcha: String? = null,
    val orderNumber: String? = null,
    val sberOrderNumber: String? = null,
    val orderDate: String? = null,
    val sumTotal: Double?,
    val userBarcode: String?,
    val isRemote: Boolean?,
    val seoCode: String? = null,
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val birthday: String? = null,
    val mainUserBarcode: String? = null,
    val paymentType: Int = PaymentType.Person.type,
    val services: List<InternetRecordContextRow>
)
