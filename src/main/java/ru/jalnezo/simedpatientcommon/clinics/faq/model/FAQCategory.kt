/*
 * One FAQ category with id, name, order and questions, empty by default.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model

data class FAQCategory(
    val id: Int,
    val name: String,
    val order: Int,
    val questions: List<FAQQuestion> = emptyList()
)
