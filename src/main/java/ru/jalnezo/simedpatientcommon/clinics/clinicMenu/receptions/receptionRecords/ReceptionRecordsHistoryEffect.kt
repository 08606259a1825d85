/*
 * Rebuilds the history part of the reception-records list once records are available and loading
 * has finished. It groups the history records by year, replaces the shared year map and the
 * section headers, may expand the first year, and then marks the list ready. While loading, or
 * while records are null, nothing changes.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.ui.CollapsibleColumnState
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

internal suspend inline fun receptionRecordsHistoryEffect(
    userRecords: State<UserRecords?>,
    isLoading: State<Boolean>,
    historyRecords: SnapshotStateMap<Int, List<ReceptionRecord>>,
    listState: CollapsibleColumnState,
    historySections: MutableState<List<YearHeaderData>>,
    initialItemId: State<String?>,
    isReady: MutableState<Boolean>
) {
                    val recs = userRecords.value
                    if (recs != null && !isLoading.value) {
                        val historyList = recs.history

                        val (grouped, sections) = historyList.groupByYear()

                        // Clearing before putAll drops years that are missing from the new
                        // history, so no stale year groups remain.
                        historyRecords.clear()
                        historyRecords.putAll(grouped)

                        historySections.value = sections

                        // Expand the first year section when no initial item is given and the list is not ready yet
                        if (initialItemId.value == null && !isReady.value) {
                            if (sections.isNotEmpty()) {
                                listState.expandedKeys.add(sections[0].year)
                            }
                        }

                        // Setting the ready flag after the first pass means the auto-expand above
                        // runs only once, even if the records reload later.
                        isReady.value = true
                    }
}
