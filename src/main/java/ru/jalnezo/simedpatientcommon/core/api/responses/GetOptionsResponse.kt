/*
 * Response pairing a clinic id with a MobileSetting options list, which may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting

data class GetOptionsResponse(
    val medorgId: Int,
    val options: List<MobileSetting>?
)
