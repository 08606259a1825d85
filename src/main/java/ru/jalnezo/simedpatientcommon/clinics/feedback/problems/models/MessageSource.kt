package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

/**
 * Who wrote a chat message. Sent and received by name.
 */
enum class MessageSource {
    Clinic,
    Patient
}
