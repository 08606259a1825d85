/*
 * Moves the current tab to the pending initial tab type, then clears that pending value in the
 * view model.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

internal fun selectInitialTab(
    tabs: List<TabHeaderInfo>,
    recordsModel: ReceptionRecordsViewModel,
    initialTab: State<ReceptionRecordType?>,
    currentTab: MutableIntState
) {
    if (initialTab.value != null) {
        val tabIndex = tabs.indexOfFirst { it.type == initialTab.value }
        // If no tab has that type, indexOfFirst gives -1, and coerceAtLeast turns it into the
        // first tab, 0.
        currentTab.intValue = tabIndex.coerceAtLeast(0)
        recordsModel.setInitialTab(null)
    }
}
