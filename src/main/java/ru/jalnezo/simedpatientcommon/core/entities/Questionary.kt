package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A questionnaire the patient can fill in; link is the form's web page.
 */
data class Questionary(
    val id: Int,
    val name: String,
    val link: String,
    val comment: String?
)
