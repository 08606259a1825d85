package ru.jalnezo.simedpatientcommon.clinics.faq.model

/**
 * A frequent question and its answer; the answer may hold links.
 */
data class FAQQuestion(
    val question: String,
    val answer: String
)
