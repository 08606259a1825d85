package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Who pays for a record; type is the code sent to the server.
 */
enum class PaymentType(val type: Int) {
    Person(1),
    DMS(2)
}
