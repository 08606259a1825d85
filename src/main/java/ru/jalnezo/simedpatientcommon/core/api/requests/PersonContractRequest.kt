/*
 * Body of requestPersonContract: the person the contract is for, plus an optional representative.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

data class PersonContractRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val person: PersonInfo,
    val representative: PersonInfo?
)
