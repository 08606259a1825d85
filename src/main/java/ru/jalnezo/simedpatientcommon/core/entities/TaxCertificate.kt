package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

/**
 * A tax-deduction certificate request (PATIENT_TAXATION). guid is the request's action GUID;
 * timestamp is the request time in epoch seconds; file is the received certificate, if any.
 */
class TaxCertificate(
    val id: Int,
    val guid: String,
    val userId: Int,
    val year: Int,
    val sum: Float,
    val orderType: TaxationOrderType?,
    val status: ActionStatus,
    val error: String?,
    val payerFIO: String,
    val payerBirthdate: String,
    val timestamp: Long,
    val file: ReceptionDocumentEntity?
) {
    /** A request just sent, before the database has given it an id. */
    constructor(
        guid: String,
        userId: Int,
        reqYear: Int,
        orderType: TaxationOrderType?,
        status: ActionStatus,
        payerName: String,
        payerBirthday: String,
        requestDate: Long
    ) : this(0, guid, userId, reqYear, 0f, orderType, status, null, payerName, payerBirthday, requestDate, null)

    /** The same request with [file] attached. */
    fun clone(file: ReceptionDocumentEntity?) =
        TaxCertificate(id, guid, userId, year, sum, orderType, status, error, payerFIO, payerBirthdate, timestamp, file)
}
