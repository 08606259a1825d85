/*
 * Immutable contract-signing result; unlike the other results, error text is non-null, while the
 * end date may be absent.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class SignPersonDogovorResponseData(
	val success: Boolean,
	val error: String,
	val endDate: String?,
	val signedEDocuments: List<EDocumentItem>
)
