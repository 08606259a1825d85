package ru.jalnezo.simedpatientcommon.notifications.ui

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

/**
 * Журнал диалога по напоминанию, хранится на сервере (addToAppData/getFromAppData) как JSON.
 */
data class ChatLogJSON(val list: ArrayList<ChatMessage>)
