/*
 * Response wrapping a single ChatMessage, the only field in the reply.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

data class AddMessageToProblemResponse(
    val message: ChatMessage
)
