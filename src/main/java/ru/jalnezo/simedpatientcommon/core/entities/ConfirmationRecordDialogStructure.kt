package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Структура диалога
 */
data class ConfirmationRecordDialogStructure (
    val steps: List<DialogStep>
)
