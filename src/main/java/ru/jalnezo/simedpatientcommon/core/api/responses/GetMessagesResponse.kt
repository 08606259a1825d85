/*
 * Response listing notification Message items in a non-null list.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.notifications.models.Message

data class GetMessagesResponse(
    val messages: List<Message>
)
