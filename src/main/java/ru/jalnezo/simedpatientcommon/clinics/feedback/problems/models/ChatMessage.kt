/*
 * Models one chat message as an immutable value whose read state changes only through copies.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

data class ChatMessage(val messageId: Long,
                       val message: String,
                       val contentType: MessageContentType,
                       val dateTime: String? = null,
                       val source: MessageSource,
                       val readed: Boolean = false) {

    /**
     * A null argument keeps the current read flag, while a non-null value replaces it in the copy.
     */
    fun clone(readed: Boolean? = null)
            = ChatMessage(messageId, message, contentType, dateTime, source, readed ?: this.readed)
}
