/*
 * Brings the record whose GUID is pending as the initial id into view, once records are loaded and
 * the screen is ready. It looks the record up in the waiting, approved and history lists, switches
 * to the matching tab and scrolls to the record. It may also open the record, then clears the
 * pending id in the view model. A tab switch ends the call early, so the rest happens on a later
 * call.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.ui.CollapsibleColumnState
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

internal suspend fun selectInitialReceptionItem(
    tabs: List<TabHeaderInfo>,
    listState: CollapsibleColumnState,
    historyRecords: SnapshotStateMap<Int, List<ReceptionRecord>>,
    currentRecords: List<ReceptionRecord>?,
    navigateToRecord: (String, ReceptionRecordType) -> Unit,
    recordsModel: ReceptionRecordsViewModel,
    userRecords: State<UserRecords?>,
    isReady: MutableState<Boolean>,
    initialItemId: State<String?>,
    currentTab: MutableIntState,
    historySections: MutableState<List<YearHeaderData>>,
    openInitialItem: State<Boolean>
) {
    // Nothing happens until records are loaded, the screen is ready and an id is pending. The id
    // stays pending meanwhile.
    val records = userRecords.value ?: return
    if (!isReady.value || initialItemId.value == null) return
    var targetRecord: ReceptionRecord? = null
    // The first list, in the order waiting, approved, history, that holds the GUID decides the
    // record type and the tab.
    var initialRecordType = ReceptionRecordType.Waiting
    targetRecord = records.waiting.find { it.internetEntryGUID == initialItemId.value }
    if (targetRecord == null) {
        initialRecordType = ReceptionRecordType.Approved
        targetRecord =
            records.approved.find { it.internetEntryGUID == initialItemId.value }
    }
    if (targetRecord == null) {
        initialRecordType = ReceptionRecordType.History
        targetRecord =
            records.history.find { it.internetEntryGUID == initialItemId.value }
    }
    // An id that matches no record is dropped, so later calls stop searching for it.
    if (targetRecord == null) {
        recordsModel.setInitialItemId(null)
        return
    }

    // Первоначальная настройка вкладки
    val currentTabInfo = tabs[currentTab.intValue]
    // The call returns right after changing the tab without clearing the id, so scrolling waits
    // for a call made while that tab is shown.
    if (currentTabInfo.type != initialRecordType) {
        val tabIndex = tabs.indexOfFirst { it.type == initialRecordType }
        currentTab.intValue = tabIndex
        return
    }

    // Прокручиваем к нужной записи
    if (initialRecordType == ReceptionRecordType.History) {
        // Keeping only the target year expanded leaves just header rows for earlier years. The
        // header's position in historySections then equals its list index.
        listState.expandedKeys.clear()
        listState.expandedKeys.add(targetRecord.year)
        val yearHeaderIndex = historySections.value.indexOfFirst { it.year == targetRecord.year }
        val targetRecordIndex =
            historyRecords[targetRecord.year]?.indexOfFirst { it.internetEntryGUID == initialItemId.value }
                ?: -1
        if (yearHeaderIndex >= 0 && targetRecordIndex >= 0) {
            // For example, a header at index 2 with the record at index 2 in its year gives item 2
            // + 2 + 1 = 5. The +1 skips the header row.
            listState.listState.animateScrollToItem(yearHeaderIndex + targetRecordIndex + 1)
        }
    } else {
        val targetRecordIndex =
            currentRecords?.indexOfFirst { it.internetEntryGUID == targetRecord.internetEntryGUID }
                ?: -1
        if (targetRecordIndex >= 0) {
            listState.listState.animateScrollToItem(targetRecordIndex)
        }
    }

    if (openInitialItem.value) {
        navigateToRecord(targetRecord.internetEntryGUID, initialRecordType)
    }
    // Clearing the id means each requested record is selected only once.
    recordsModel.setInitialItemId(null)
}
