/*
 * Holds two Double totals, sum and sumDiscount, beside a list of InternetEntryBasketService items
 * from the requests package.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService

data class PrepareInternetEntryBasketResponse(
    val sum: Double,
    val sumDiscount: Double,
    val services: List<InternetEntryBasketService>
)
