package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The print form of an order: a receipt alone, or a receipt with the paid services contract.
 */
enum class OrderPrintFormType(val type: Int) {
    TovCheck(1),
    TovCheckPersonContract(2)
}
