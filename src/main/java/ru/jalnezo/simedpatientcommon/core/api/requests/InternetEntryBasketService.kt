/*
 * One service line of a basket: the service id, a count and an optional price.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class InternetEntryBasketService(
    val servId: Int,
    val count: Int,
    val price: Double?
)
