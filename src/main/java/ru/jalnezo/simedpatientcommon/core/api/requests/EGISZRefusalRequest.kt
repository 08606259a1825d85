/*
 * Body of requestEGISZContract for a person and an optional representative.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

data class EGISZRefusalRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val person: PersonInfo,
    val representative: PersonInfo?
) {
    /**
     * Gives the codes sent as requestType: refusal is 1, agreement is 2.
     */
    enum class RequestType(val type: Int) {
        refusal(1),
        agreement(2)
    }
}
