package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints

/**
 * discount is a percentage.
 */
data class GetClientCardInfoResponse(
    val contractSigned: Boolean,
    val contractEndDate: String?,
    val sendToEGISZ: Boolean?,
    val email: String?,
    val discount: Float,
    val useBonusPoints: Boolean,
    val bonusPoints: Int,
    val expireBonusPoints: List<ExpirePoints>?
)
