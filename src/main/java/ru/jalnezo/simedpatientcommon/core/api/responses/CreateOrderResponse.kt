package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

/**
 * internetEntryGUID is sent only for createWebOrder.
 */
data class CreateOrderResponse(
    val document: DocumentData,
    val order: Order,
    val internetEntryGUID: String?
)
