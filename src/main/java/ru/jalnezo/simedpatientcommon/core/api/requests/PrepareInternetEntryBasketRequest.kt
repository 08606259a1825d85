/*
 * Body of prepareReceptionBasket: branch, worker, doctorId, date and isRemote, plus each chosen
 * service's count and optional price.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PrepareInternetEntryBasketRequest(
    val clinicId: Int,
    val userBarcode: String,
    val userPhone: String,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val isRemote: Boolean,
    val date: String,
    val allReceptionServices: List<InternetEntryBasketService>
)
