/*
 * Wraps the full list of FAQ categories as one model.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model

data class FAQDataModel(
    val categories: List<FAQCategory>
)
