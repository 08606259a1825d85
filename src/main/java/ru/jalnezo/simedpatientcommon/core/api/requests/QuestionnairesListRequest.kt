/*
 * Body of getQuestionnairesList: clinic, barcode and phone only.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class QuestionnairesListRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
