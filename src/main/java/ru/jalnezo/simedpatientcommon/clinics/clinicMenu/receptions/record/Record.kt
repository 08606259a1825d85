package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import java.time.LocalDateTime
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

/**
 * A booked reception as the "you are booked" screen shows it: clinic, patient, coupon and time,
 * speciality, doctor and cabinet, and how it is paid.
 */
data class Record(
    val lpuName: String,
    val lastName: String,
    val firstName: String,
    val middleName: String,
    val coupon: String,
    val receptionDateTime: LocalDateTime,
    val division: String,
    val profileName: String,
    val doctorName: String,
    val cabinet: String,
    val paymentMethod: PaymentMethod
)
