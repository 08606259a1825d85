package ru.jalnezo.simedpatientcommon.core.constants

/**
 * The list a reception record belongs to; type is the code sent to the server.
 */
enum class ReceptionRecordType(val type: Int) {
    Invalid(0),
    Waiting(1),
    Approved(2),
    History(3),
    Cancelled(4)
}
