/*
 * Serializable route object whose showProblems flag defaults to false when omitted.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data class ProblemsRoute(
    val showProblems: Boolean = false)
