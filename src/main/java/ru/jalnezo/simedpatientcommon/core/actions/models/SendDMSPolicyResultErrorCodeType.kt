/*
 * Maps integer result codes of a DMS policy send to named cases.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

enum class SendDMSPolicyResultErrorCodeType(val code: Int) {
	None(0),
	InsuranceOrganizationMismatch(1),
	RejectedByOperator(2),
	InternalError(10);

	companion object {
		/**
		 * Scans entries in declared order, so an unlisted code such as 3 yields null.
		 */
		fun getByValue(value: Int) = entries.firstOrNull{ it.code == value }
	}
}
