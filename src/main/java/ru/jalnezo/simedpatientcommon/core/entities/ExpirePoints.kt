package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Bonus points that expire on expireDateTime ("yyyy-MM-dd").
 */
data class ExpirePoints(
    val points: Int,
    val expireDateTime: String
)
