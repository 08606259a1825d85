/*
 * Serializable navigation route carrying the clinic and problem ids to the problem dialog screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data class ProblemMessages(
    val clinicId: Int,
    val problemId: Long
)
