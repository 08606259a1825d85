/*
 * Loads the map for the branch on each pager page. The emitted index selects a branch of the
 * current clinic, and that branch's cached bitmap is published. A repository fetch replaces it
 * only when the cache is empty.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

internal class BranchPageCollector(
    private val singleBranch: Int?,
    private val clinicDelegate: State<MedOrganizationData?>,
    private val clinicRepository: ClinicRepository,
    private val mapImageDelegate: MutableState<ImageBitmap?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val clinic = clinicDelegate.value
        // With singleBranch set, the index is ignored and every page resolves to that branch id.
        val branch: BranchDataModel? = if (singleBranch != null) {
            clinic?.branches?.find { it.branchId == singleBranch }
        } else {
            clinic?.branches?.getOrNull(value)
        }
        // A null clinic or an out-of-range index leaves the previous map image in place.
        branch?.let {
            val branchMap = clinicRepository.getBranchMapCacheItem(it.medorgId, it.branchId)
            mapImageDelegate.value = branchMap
            if (branchMap == null) {
                mapImageDelegate.value = clinicRepository.getBranchMapImage(it.medorgId, it.branchId)
            }
        }
    }
}
