package ru.jalnezo.simedpatientcommon.core.models

/**
 * Kind of document signed by phone code. DBHelper stores the ordinal, so keep the order.
 */
enum class SignDocumentType {
    Contract,
    EGISZRefusal,
    EGISZConsent
}
