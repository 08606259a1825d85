/*
 * Immutable result of sending a DMS policy: policy and insurer ids, policy number, optional dates,
 * and success flag with error details.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

data class SendDMSPolicyResponseData(
	val barcode: String,
	val id: Int, // Идентификатор полиса
	val insOrgId: Int, // Идентификатор страховой
	val number: String,
	val beginDate: String?,
	val endDate: String?,
	val success: Boolean,
	val error: String?,
	val errorCode: Int
)
