/*
 * Holds one reception-record tab header: its record type, display name and optional count.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

internal data class TabHeaderInfo(
    val type: ReceptionRecordType,
    val name: String,
    val count: Int?
)
