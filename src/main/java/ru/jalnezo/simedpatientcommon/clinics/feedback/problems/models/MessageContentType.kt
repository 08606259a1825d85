package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

/**
 * What a chat message holds: text, or a Base64 image. Sent and received by name.
 */
enum class MessageContentType {
    Text,
    Image
}
