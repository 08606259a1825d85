package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

/**
 * Both flags are reported separately; signedEDocuments is never null, only possibly empty.
 */
data class SignEGISZRefusalResponseData (
	val success: Boolean, // Успешность всей операции
	val sendToEGISZ: Boolean, // Удалось ли выслать в ЕГИСЗ
	val error: String?, // Сообщение об ошибке
	val signedEDocuments: List<EDocumentItem> // Список файлов, которые забрали подписанными
)
