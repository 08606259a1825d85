/*
 * Immutable result of signing a reception document, identified by guid, with success flag,
 * optional error and the signed documents.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class SignReceptionDocumentResponseData(
	val guid: String,
	val success: Boolean,
	val error: String?,
	val signedEDocuments: List<EDocumentItem>
)
